/*
 * Downloads one address to a file per queued intent on the IntentService worker thread,
 * broadcasting DOWNLOADING, PROGRESS after each buffer, then DOWNLOADED, CANCELLED or ERROR. An
 * existing file is reported as downloaded without a request unless OVERWRITE is set. onDestroy
 * raises a volatile flag that the copy loop checks; the loop then stops and the partial file is
 * deleted.
 */
package com.music.SinggaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time, and reports each step as a local
 * broadcast that carries the start intent's extras.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.music.SinggaSongs.FileDownloader.broadcast.";

    /**
     * Set from onDestroy on the main thread and read in the worker's copy loop, hence volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(Intent start, String action, String message, long bytes, long total) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the start intent's extras, so a receiver can tell which download
        // it is about.
        intent.putExtras(start.getExtras());
        if (message != null) {
            intent.putExtra("com.music.SinggaSongs.extra.ERROR_MESSAGE", message);
        }
        if ("PROGRESS".equals(action)) {
            intent.putExtra("com.music.SinggaSongs.extra.PROGRESS_BYTES", bytes);
            intent.putExtra("com.music.SinggaSongs.extra.TOTAL_BYTES", total);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.music.SinggaSongs.extra.TO_PATH"));
        if (!intent.getBooleanExtra("com.music.SinggaSongs.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED", null, 0, 0);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.music.SinggaSongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx code ends here, before the target file is opened, so an earlier file
            // stays as it was.
            if (code >= 400) {
                broadcast(intent, "ERROR", "HTTP " + code + " for " + url, 0, 0);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.music.SinggaSongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the MIME type before any parameters is compared: text/html; charset=utf-8 is
            // checked as text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcast(intent, "ERROR", "Unacceptable content type " + type + " for " + url, 0, 0);
                return;
            }
            broadcast(intent, "DOWNLOADING", null, 0, 0);
            // getContentLengthLong gives -1 when the length is unknown, and that -1 is passed on
            // as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a stop discards at most the buffer just read.
                    if (destroyed) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    broadcast(intent, "PROGRESS", null, bytes, total);
                }
            }
            if (destroyed) {
                // A stopped download leaves no partial file behind.
                file.delete();
                broadcast(intent, "CANCELLED", null, 0, 0);
            } else {
                broadcast(intent, "DOWNLOADED", null, 0, 0);
            }
        } catch (IOException e) {
            // On any I/O failure the target file is deleted; the message falls back to the address
            // when the exception has none.
            file.delete();
            broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : url, 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
