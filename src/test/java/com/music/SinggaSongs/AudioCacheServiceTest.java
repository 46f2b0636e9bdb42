/*
 * Exercises AudioCacheService through its start intents, its binder and direct calls, with
 * AudioHost serving morning.wav on a port the system chooses. Each test sends an action to a
 * service built by Robolectric, then AppHost.runStartedServices runs whatever that service starts
 * in turn. The names of the local broadcasts sent back are collected, keeping only the part after
 * the last dot. Downloads, cache files on disk and the AudioCacheMap least-recently-used eviction
 * are checked through files, item status and isCached.
 */
package com.music.SinggaSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import audiohost.AudioHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action and extra names are built by appending a suffix, such as "DOWNLOAD" or "FROM_URI", to
     * these prefixes.
     */
    private static final String ACTION = "com.music.SinggaSongs.AudioCache.action.";
    private static final String EXTRA = "com.music.SinggaSongs.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer host;
    private String url;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        host = AudioHost.start(0, new File("stubs/host/audio"), "1,1,1,1,1,128,Song");
        url = "http://localhost:" + host.getAddress().getPort() + "/morning.wav";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("com.music.SinggaSongs.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the text after the last dot is kept, so "...broadcast.SAVED" is recorded as
                // "SAVED", and a sequence compares as a string like "[DOWNLOADING, DOWNLOADED,
                // SAVED]".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The service is created but not started; send and the tests call onStartCommand on it
        // directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    /** Sends an intent to the service, then runs what it starts; answers the broadcasts that came back. */
    private String send(String action, String extra, String value) throws Exception {
        // Cleared first so that the answer holds only the broadcasts caused by this intent.
        broadcasts.clear();
        Intent intent = new Intent(ACTION + action);
        if (extra != null) {
            intent.putExtra(EXTRA + extra, value);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs the services that this one started, and idles the main looper, which delivers the
        // local broadcasts before they are read.
        AppHost.runStartedServices();
        return broadcasts.toString();
    }

    @Test
    public void downloadIsCachedSavedAndLoadedByAFreshService() throws Exception {
        // Loading a cache file that does not exist yet answers ERROR.
        assertEquals("[ERROR]", send("LOAD_CACHE", "FILENAME", "cache.json")); // no such file yet
        Intent autoplay = new Intent("com.music.SinggaSongs.test.PLAY");
        // AUTOPLAY with a PendingIntent for a test broadcast. Once the download finishes, that
        // broadcast is expected as the first one the application recorded.
        Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        broadcasts.clear();
        service.onStartCommand(download, 0, 1);
        AppHost.runStartedServices();
        assertEquals("[DOWNLOADING, DOWNLOADED, SAVED]", broadcasts.toString());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(url).status);
        // The cached file must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/host/audio/morning.wav").toPath()),
                Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertEquals("com.music.SinggaSongs.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // as after a restart of the app
        service.onDestroy();
        // Registering null under the file name drops the map held for it, so the fresh service
        // starts empty, as the isCached check that follows shows, until LOAD_CACHE reads the file
        // back.
        AudioCacheService.registerMap("cache.json", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(service.isCached(url));
        assertEquals("[LOADED]", send("LOAD_CACHE", "FILENAME", "cache.json"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(bound.downloadFile(url));
        // downloadFile only starts the work; the download happens when the started services run.
        AppHost.runStartedServices();
        File file = new File(bound.getItemPath(url));
        assertTrue(bound.isCached(url) && file.exists());

        // A second download of a cached address sends only ALREADY_IN_CACHE, marks the item READY
        // and leaves the foreground state.
        assertEquals("[ALREADY_IN_CACHE]", send("DOWNLOAD", "FROM_URI", url));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", "FROM_URI", url);
        // The deletion completes later than the send returns, so the test waits for DELETED before
        // checking the file.
        AppTest.waitFor(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists() || service.isCached(url));
    }

    @Test
    public void saveCacheWritesOnlyWhenAskedOrChanged() throws Exception {
        // With ONLY_IF_CHANGED and nothing changed, no service is started and no SAVED broadcast
        // is sent. Without that extra, the save happens and the file appears.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("[SAVED]", send("SAVE_CACHE", "FILENAME", "saved.json"));
        assertTrue(app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void mergeAndDeleteTakesTheItemsOfAnotherFile() throws Exception {
        // The other map has room for 16 items and no removal listener. It holds one item, with its
        // path and its flag set to true, saved as other.json.
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setItemPath("http://other/a.mp3", "/a.mp3");
        other.setItemFlag("http://other/a.mp3", true);
        other.save(app, "other.json");
        // A missing file is merged too. Both names must then count as not found: other.json
        // because it is deleted after the merge, and missing.json because it never existed.
        for (String name : new String[] {"other.json", "missing.json"}) {
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
            AppHost.runStartedServices();
            assertTrue(AudioCacheService.isNotFound(app, name));
        }
        // The merged file is deleted asynchronously, so the test waits until it is gone.
        AppTest.waitFor(() -> !app.getFileStreamPath("other.json").exists());
        assertTrue(service.isCached("http://other/a.mp3"));
        assertNull(AudioCacheService.getMap("other.json"));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedByTheUpdater() throws Exception {
        send("LOAD_CACHE", "FILENAME", "a.json");
        // The download is only queued while a.json is the loaded file. It runs inside the next
        // send, after b.json has been asked for, yet the item must be recorded in a.json on disk
        // and not in the current map.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        assertTrue(send("LOAD_CACHE", "FILENAME", "b.json").contains("DOWNLOADED"));
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheMap.load(app, "a.json").isCached(url));
    }

    @Test
    public void offlineAndHtmlAreRefused() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the change, then idling to deliver it,
        // makes the service see the device as offline. In that state both the download and the
        // delete must be refused.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertFalse(service.startDownload(url, false, false, null));
            assertFalse(service.deleteCachedFile(url));
        } finally {
            // Restored in finally so a failed assertion cannot leave the later steps and tests
            // offline.
            shadowOf(manager).setActiveNetworkInfo(online);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
        String page = url.replace("morning.wav", "7.html");
        // 7.html answers an HTML page rather than audio, so the download ends in ERROR and the
        // item's status is ERROR.
        assertEquals("[ERROR]", send("DOWNLOAD", "FROM_URI", page));
        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(page).status);
    }

    @Test
    public void leastRecentlyUsedItemIsRemovedWithItsFile() throws Exception {
        final List<String> removed = new ArrayList<>();
        // The capacity is 2, and the listener records the removed key and its deleted flag. Every
        // round reads "a", keeping it the most recently used, so adding "c" evicts "b": a; then b
        // and a, with a newest; then c makes three items, and b is removed with its file deleted.
        AudioCacheMap map = new AudioCacheMap(2, (filename, path, deleted) -> removed.add(filename + " " + deleted));
        for (String name : new String[] {"a", "b", "c"}) {
            File file = new File(app.getCacheDir(), name);
            Files.write(file.toPath(), new byte[] {1});
            map.setItemPath(name, file.getPath());
            map.getItem("a");
        }
        assertEquals("[b true]", removed.toString());
        assertFalse(new File(app.getCacheDir(), "b").exists());
        assertTrue(map.hasItem("a") && map.hasItem("c"));
    }
}
