package com.music.SinggaSongs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 stats page (/7.html) of a stream's host and port and hands the parsed
 * stats to its listener on the main thread. On failure the listener gets onError with the stats
 * address and a code, then onStatsReceived(null).
 */
public class ShoutcastStatsTask extends AsyncTask<String, Void, ShoutcastStats> {

    interface Listener {
        void onStatsReceived(ShoutcastStats stats);

        void onError(String message, int code);
    }

    /** The answer is not a stats line. */
    static final int ERROR_NOT_STATS = -1;
    /** The connection failed. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered an HTTP error. */
    static final int ERROR_HTTP = -3;

    private final Listener listener;
    private String statsAddress;
    private int errorCode;

    ShoutcastStatsTask(Listener listener) {
        this.listener = listener;
    }

    static String statsAddress(String streamAddress) {
        try {
            return new URL(new URL(streamAddress), "/7.html").toString();
        } catch (MalformedURLException e) {
            return streamAddress;
        }
    }

    /**
     * Parses the comma-separated values of a stats page; null when it holds no stats line.
     */
    static ShoutcastStats parse(String page) {
        // Tags are removed before splitting. The limit of 7 keeps every comma after the sixth
        // inside the song, so "4,0,9,32,6,64,Song, with a comma" gives the song "Song, with a
        // comma".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // With fewer than six commas the page is not a stats line.
        if (values.length < 7) {
            return null;
        }
        try {
            return new ShoutcastStats(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected ShoutcastStats doInBackground(String... streamAddresses) {
        // Kept in a field so onPostExecute can report it with the error code.
        statsAddress = statsAddress(streamAddresses[0]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statsAddress).openConnection();
            // a SHOUTcast v1 server answers a browser with the page, anything else with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any 4xx or 5xx answer becomes ERROR_HTTP, and its body is never read.
            if (connection.getResponseCode() >= 400) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            ShoutcastStats stats = parse(page.toString("UTF-8"));
            if (stats == null) {
                errorCode = ERROR_NOT_STATS;
            }
            return stats;
        } catch (IOException e) {
            // Every IOException counts as ERROR_CONNECTION, including one raised while reading the
            // page.
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        // onError runs before onStatsReceived, and onStatsReceived is called on every outcome,
        // with null on failure.
        if (stats == null) {
            listener.onError(statsAddress, errorCode);
        }
        listener.onStatsReceived(stats);
    }
}
