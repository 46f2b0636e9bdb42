/*
 * Drives the app end to end under Robolectric and checks it against local HTTP hosts.
 * AppHost.startApp starts the launcher activity, then the tests tap list rows and compare each
 * resulting dialog's title and message, joined by text into one string. waitFor and tap poll for
 * the results that background work posts to the main thread, idling the main looper between
 * checks. The last tests call ShoutcastStatsTask directly: fetchStats collects its listener
 * callbacks in a Result, and parse is checked on its own. AudioHost.start serves the audio folder
 * on a port, with its last argument as the stats page's answer.
 */
package com.music.SinggaSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import audiohost.AudioHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Relative to the working directory. Holds the files that AudioHost serves, such as
     * morning.wav.
     */
    private static final File AUDIO = new File("stubs/host/audio");

    /** Delivers what background work posts to the main thread until condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the first call. Each pass checks the condition first,
        // so one that already holds returns at once without idling or sleeping.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs what background work has posted, such as an AsyncTask's onPostExecute,
            // which would otherwise never reach the listener while this loop waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Remembers the latest dialog before the click so that only a newer one counts. A
     * ProgressDialog shown in between is skipped, because the wait goes on until the newest dialog
     * is not one.
     */
    private static AlertDialog tap(Audio545712 app, int position) throws InterruptedException {
        final Dialog before = ShadowDialog.getLatestDialog();
        app.getListView().performItemClick(null, position, position);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // Assumes the new dialog is an AlertDialog; any other kind fails here with a
        // ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage();
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoads() throws Exception {
        // The current playlist is held statically by the manager, so it is cleared first;
        // otherwise a playlist from an earlier start or test could be reused. The first start must
        // expand and save (SAVED), and the second must load that saved file (FRESH).
        Audio545712_PlaylistManager.setCurrentPlaylist(null);
        Audio545712 first = AppHost.startApp().get();
        assertEquals(3, first.getListAdapter().getCount());
        assertEquals(PlaylistStatus.SAVED, Audio545712_PlaylistManager.readStatus(first));

        Audio545712_PlaylistManager.setCurrentPlaylist(null);
        Audio545712 next = AppHost.startApp().get();
        assertEquals(PlaylistStatus.FRESH, Audio545712_PlaylistManager.readStatus(next));
        assertEquals("Singga Live", next.getListAdapter().getItem(1));
    }

    @Test
    public void tapShowsTrackInfo() throws Exception {
        // The shadow retriever answers these tags only for this exact address. Artist and genre
        // are set, but no album, and the expected message shows exactly those two lines before the
        // description.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/morning.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singga");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/morning.wav",
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        // The port is fixed because the playlist's addresses name localhost:8765. The stats line
        // reads current 3, status 1, peak 7, max 50, unique 12, bitrate 128, song Sunrise Jam,
        // which becomes "Stream up, 3 of 50 listeners, peak 7, 12 unique, 128 kbps" with the song
        // after the title.
        HttpServer host = AudioHost.start(8765, AUDIO, "3,1,7,50,12,128,Sunrise Jam");
        Audio545712 app = AppHost.startApp().get();
        try {
            assertEquals("Morning Song | Artist: Singga\nGenre: Folk\nA short song for the morning",
                    text(tap(app, 0)));
            // No metadata was added for this track's address, so its dialog holds only the
            // description.
            assertEquals("Evening Song | A short song for the evening", text(tap(app, 2)));
            assertEquals("Singga Live: Sunrise Jam | Stream up, 3 of 50 listeners, peak 7, 12 unique, 128 kbps\n"
                    + "The live SHOUTcast stream", text(tap(app, 1)));
        } finally {
            // Stopping in finally frees port 8765 for the next host, even when an assertion fails.
            host.stop(0);
        }

        // a stats page without stats: the info alone, and no further lookup of that address
        host = AudioHost.start(8765, AUDIO, "offline");
        try {
            // "offline" has no commas, so parse gets fewer than seven values and returns null, and
            // the task reports ERROR_NOT_STATS.
            assertEquals("Singga Live | The live SHOUTcast stream", text(tap(app, 1)));
        } finally {
            host.stop(0);
        }
        host = AudioHost.start(8765, AUDIO, "3,1,7,50,12,128,Sunrise Jam");
        try {
            // The host now serves a valid stats line, yet the dialog must stay the same as after
            // the failure, so the earlier not-stats answer has to be remembered for this address.
            assertEquals("Singga Live | The live SHOUTcast stream", text(tap(app, 1)));
        } finally {
            host.stop(0);
        }

        // dialog 3 without an item to look up
        app.showDialog(3);
        // Idling delivers what showDialog posted before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Records the task's callbacks. onPostExecute calls onError before onStatsReceived, so message
     * and code are already set when done turns true. done is volatile so that the polling loop
     * sees the write.
     */
    private static final class Result implements ShoutcastStatsTask.Listener {
        volatile boolean done;
        ShoutcastStats stats;
        String message;
        int code;

        @Override
        public void onStatsReceived(ShoutcastStats stats) {
            this.stats = stats;
            done = true;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    /**
     * Only the first address given to execute is used; the call returns after onStatsReceived,
     * whether or not stats arrived.
     */
    private static Result fetchStats(String address) throws InterruptedException {
        final Result result = new Result();
        new ShoutcastStatsTask(result).execute(address);
        waitFor(() -> result.done);
        return result;
    }

    @Test
    public void statsErrorsAreReportedWithTheirCodes() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A 503 with length -1 sends no body; any code of 400 or more makes the task report
            // ERROR_HTTP (-3).
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            Result result = fetchStats("http://localhost:" + port + "/stream");
            assertNull(result.stats);
            assertEquals(-3, result.code);
            // The stats address resolves "/7.html" against the stream address, so "/stream" on the
            // same host and port becomes "/7.html".
            assertEquals("http://localhost:" + port + "/7.html", result.message);
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, nothing listens on that port, so the connection throws an
        // IOException and the code is ERROR_CONNECTION (-2).
        assertEquals(-2, fetchStats("http://localhost:" + port + "/stream").code);
    }

    @Test
    public void statsLineIsParsed() {
        // Tags are stripped before splitting. The limit of seven keeps every later comma inside
        // the song, so "Song, with a comma" survives whole.
        ShoutcastStats stats = ShoutcastStatsTask.parse("<HTML><body>4,0,9,32,6,64,Song, with a comma</body></HTML>");
        assertEquals(4, stats.currentListeners);
        assertEquals(0, stats.streamStatus);
        assertEquals(9, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(6, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Song, with a comma", stats.currentSong);
        // "x" in the status field makes Integer.parseInt throw, and parse answers null.
        assertNull(ShoutcastStatsTask.parse("<html>4,x,9,32,6,64,Song</html>"));
    }
}
