/*
 * Runs Audio545712_PlaylistManager actions (EXPAND, SAVE, LOAD and CANCEL) as an intent service,
 * one intent at a time, on the test thread. run answers the local broadcasts that came back,
 * without their prefix, followed by the status that readStatus then reports, such as
 * "[PLAYLIST_SAVED] SAVED". Each test starts with a current playlist whose id is "p", so a save
 * has something to write. ERROR broadcasts also carry a STATUS extra, which is collected to tell a
 * cancelled load from a cancelled expansion.
 */
package com.music.SinggaSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Taken from the manager itself so that the action and broadcast names here match the ones it
     * uses.
     */
    private static final String PREFIX = Audio545712_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.music.SinggaSongs.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /** The status that each ERROR broadcast reports. */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", leaving names such as "PLAYLIST_LOADED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
                if (intent.getAction().endsWith("ERROR")) {
                    // Only ERROR broadcasts have their STATUS extra recorded; the cancel test
                    // reads it.
                    statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
                }
            }
        }, filter);
        Audio545712_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "Playlist").build());
    }

    private Intent intent(String action, String fileName) {
        // An explicit component, so the intent reaches the manager whichever way it is started.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio545712_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // The four resource arrays give each track's file, title, description and type.
        // SAVE_AFTER_EXPANDING makes the expansion write the file too, which is why PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED.
        return intent("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent and answers the broadcasts and the stored status that came back. */
    private String run(Intent intent) {
        broadcasts.clear();
        // handleIntent runs the work synchronously on this thread. Idling then delivers the
        // broadcasts that were posted, before the status is read.
        Robolectric.buildIntentService(Audio545712_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts + " " + Audio545712_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandSavesAndLoadGivesBackTheTracks() {
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED] SAVED", run(expand("list.json")));
        Playlist expanded = Audio545712_PlaylistManager.getCurrentPlaylist();
        // The three tracks come from the playlist resource arrays.
        assertEquals(3, expanded.tracks.size());

        Audio545712_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED] FRESH", run(Audio545712_PlaylistManager.createLoadIntent(app, "list.json")));
        Playlist loaded = Audio545712_PlaylistManager.getCurrentPlaylist();
        assertEquals("p", loaded.id);
        // A load also hands the same playlist to AudioService.playlist.
        assertEquals(loaded, AudioService.playlist);
        for (int i = 0; i < 3; i++) {
            assertEquals(expanded.tracks.get(i).file, loaded.tracks.get(i).file);
            assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
            assertEquals(expanded.tracks.get(i).description, loaded.tracks.get(i).description);
            assertEquals(expanded.tracks.get(i).trackType, loaded.tracks.get(i).trackType);
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        assertEquals("[PLAYLIST_SAVED] SAVED", run(intent("SAVE", "list.json")));
        // An empty file name fails with ERROR_SAVING, and so does a null current playlist.
        assertEquals("[ERROR] ERROR_SAVING", run(intent("SAVE", "")));
        Audio545712_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR] ERROR_SAVING", run(intent("SAVE", "list.json")));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        assertEquals("[PLAYLIST_NOT_LOADED] NOT_FOUND", run(intent("LOAD", "missing.json")));
        // An empty name is an ERROR with ERROR_LOADING, whereas a name with no file behind it is
        // only NOT_FOUND.
        assertEquals("[ERROR] ERROR_LOADING", run(intent("LOAD", "")));

        run(intent("SAVE", "list.json"));
        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load is
        // refused as STALE. Without that extra, the same file loads as FRESH.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED] STALE", run(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals("[PLAYLIST_LOADED] FRESH", run(intent("LOAD", "list.json")));

        try (FileOutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write("{not a playlist".getBytes("UTF-8"));
        }
        // A file that is not a playlist gives PLAYLIST_NOT_LOADED with ERROR_LOADING, not an ERROR
        // broadcast.
        assertEquals("[PLAYLIST_NOT_LOADED] ERROR_LOADING", run(intent("LOAD", "list.json")));
    }

    @Test
    public void expandWithoutPlaylistFails() {
        Audio545712_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR] ERROR_EXPANDING", run(expand("list.json")));
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        run(intent("SAVE", "list.json"));
        String[] reported = new String[2];
        Intent[] intents = {intent("LOAD", "list.json"), expand("list.json")};
        for (int i = 0; i < 2; i++) {
            IntentServiceController<Audio545712_PlaylistManager> service =
                    Robolectric.buildIntentService(Audio545712_PlaylistManager.class, intents[i]).create();
            // CANCEL reaches the service through onStartCommand before handleIntent runs the
            // queued load or expansion, so that work is stopped before it starts.
            service.get().onStartCommand(intent("CANCEL", null), 0, 1);
            service.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // The first ERROR status of each round is taken, then cleared, so the expansion round
            // does not see the load's status.
            reported[i] = statuses.get(0);
            statuses.clear();
        }
        assertEquals("CANCELLED_LOADING CANCELLED_EXPANDING", reported[0] + " " + reported[1]);
    }
}
