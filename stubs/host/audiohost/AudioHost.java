/*
 * Stand-in for the app's audio host and its SHOUTcast server, which can't be had here. It serves
 * the files of a folder with their audio content type and, at /7.html, a SHOUTcast v1 stats line
 * made from the values given on its command line, on localhost.
 *
 * java stubs/host/audiohost/AudioHost.java PORT FOLDER LISTENERS STATUS PEAK MAX UNIQUE BITRATE SONG
 */
package audiohost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class AudioHost {

    private AudioHost() {
    }

    /**
     * Serves folder on port until the returned server is stopped.
     */
    public static HttpServer start(int port, final File folder, final String statsLine) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(1));
            int code = 200;
            byte[] body;
            String type;
            if ("/7.html".equals(path)) {
                body = ("<html><body>" + statsLine + "</body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                type = URLConnection.guessContentTypeFromName(file.getName());
                type = type != null && type.startsWith("audio/") ? type : "audio/mpeg";
            } else {
                code = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]), String.join(",", Arrays.copyOfRange(args, 2, args.length)));
    }
}
