/*
 * Lists the current playlist's track titles and shows a tapped track's info in dialogs. onCreate
 * registers a local receiver for the playlist broadcasts and then starts the manager service to
 * load playlist.json. A not-loaded answer triggers expandPlaylist, and a loaded or expanded one
 * fills the list. A tap stores the track in trackInfoItem and shows the progress dialog, and
 * creating that dialog starts the lookup: SHOUTcast stats through a task, or file tags on a worker
 * thread. The static helpers, called with the activity, fill the trackInfo fields, build the text
 * and show the info dialog on the main thread.
 */
package com.music.SinggaSongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's start: lists the titles of the playlist's tracks and shows a tapped track's info.
 * Dialog 2 is the track info, dialog 3 the progress while it is looked up.
 */
public class Audio545712 extends ListActivity {

    /**
     * Name of the private playlist file, both loaded at start and named as the file to save after
     * expanding.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Prefix of the extra keys on the expand intent; each key is this prefix plus a name such as
     * FILES_RES_ID.
     */
    private static final String EXTRA = "com.music.SinggaSongs.PlaylistManager.extra.";

    String trackInfoError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoViewShoutcast;
    String trackInfoDescription;
    /**
     * Guards onCreateDialog(2): the info dialog is only built while this is true, and its dismiss
     * listener clears it.
     */
    boolean showingTrackInfo;
    private String trackInfoText;
    private AudioItem trackInfoItem;
    private ShoutcastStatsTask statsTask;
    /**
     * Main-thread handler; posting through it defers a result until onCreateDialog has returned
     * the progress dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On PLAYLIST_NOT_LOADED a playlist is built from the shipped resource arrays; the
            // other two registered actions both refresh the list.
            if ((Audio545712_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prefix = Audio545712_PlaylistManager.getPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load service is started, so the answer to that
        // load cannot arrive before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio545712_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here keeps broadcasts that arrive after the activity is gone from reaching
        // it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Starts from the app's empty playlist and expands it with the shipped tracks, then saves it.
     */
    private void expandPlaylist() {
        // The expander gets no tracks here, so this sets an empty playlist named after the app as
        // current until the service reports its expansion.
        Audio545712_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("singga_songs", getString(R.string.app_name)).build());
        Intent intent = new Intent(Audio545712_PlaylistManager.getPrefix() + "action.EXPAND", null, this,
                Audio545712_PlaylistManager.class);
        // The service receives resource ids of the string arrays, not the strings themselves.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist() {
        List<String> titles = new ArrayList<>();
        // Titles are added in track order, so a list position equals the index of its track, which
        // onListItemClick relies on.
        for (AudioItem item : Audio545712_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.add(item.title);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The track must be stored before showDialog(3), because creating that dialog starts the
        // lookup that reads trackInfoItem.
        trackInfoItem = Audio545712_PlaylistManager.getCurrentPlaylist().tracks.get(position);
        showDialog(3);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs call onCreateDialog only the first time an id is shown, so a lookup
        // starts only when dialog 3 is new; showStats removes it afterwards so the next tap builds
        // it, and starts a lookup, again.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            lookUpTrackInfo();
            return dialog;
        }
        // When showingTrackInfo is false, the call falls through to super, which gives no dialog.
        if (id == 2 && showingTrackInfo) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(d -> showingTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void lookUpTrackInfo() {
        final AudioItem item = trackInfoItem;
        if (item == null) {
            // With no stored track, the no-info result is posted rather than run, so it comes
            // after the progress dialog is returned.
            handler.post(new ShowNoTrackInfo(this));
        } else if (AudioItem.TYPE_SHOUTCAST.equals(item.trackType)) {
            // a stream whose stats failed before is shown without them
            if (ShoutcastStatsTask.statsAddress(item.file).equals(trackInfoError)) {
                handler.post(new ShowTrackWithoutStats(this, item));
            } else {
                // The task is kept in statsTask until forgetLookup clears it.
                statsTask = new ShoutcastStatsTask(new TrackStatsListener(this, item));
                statsTask.execute(item.file);
            }
        } else {
            final TrackInfoCallback callback = new TrackTagsCallback(this, item);
            // Reading tags can block, so it runs on a new thread and the result is handed back on
            // the main thread.
            new Thread(() -> {
                final TrackInfo trackInfo = readTrackInfo(item.file);
                runOnUiThread(() -> callback.onTrackInfo(trackInfo));
            }).start();
        }
    }

    /**
     * Reads the artist, album and genre tags of an audio file; null when none can be read.
     */
    private static TrackInfo readTrackInfo(String address) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An address the retriever cannot open throws a RuntimeException, which the catch
            // below turns into null.
            retriever.setDataSource(address, new HashMap<String, String>());
            TrackInfo trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // Each tag is null when absent; a file with none of the three counts as having no
            // info.
            if (trackInfo.artist == null && trackInfo.album == null && trackInfo.genre == null) {
                return null;
            }
            return trackInfo;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path, including the null returns.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    /**
     * Shows the stats of a stream track, with its current song in the title; without stats, the
     * track's info alone.
     */
    static void showStats(final Audio545712 activity, final AudioItem item, final ShoutcastStats stats) {
        // Null stats mean the lookup gave nothing; the track is then shown without them.
        if (stats == null) {
            activity.runOnUiThread(new ShowTrackWithoutStats(activity, item));
            return;
        }
        activity.runOnUiThread(() -> {
            // Removing dialog 3, rather than dismissing it, makes the next tap create it anew and
            // so start a new lookup.
            activity.removeDialog(3);
            forgetLookup(activity);
            removeTrackInfoDialog(activity);
            activity.trackInfoTitle = activity.getString(R.string.track_info_now_playing, item.title, stats.currentSong);
            // Emptied so that makeTrackInfoText leaves out the three tag lines.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            // A streamStatus of 1 reads as up, any other value as down.
            activity.trackInfoViewShoutcast = activity.getString(R.string.shoutcast_stats,
                    activity.getString(stats.streamStatus == 1 ? R.string.stream_up : R.string.stream_down),
                    stats.currentListeners, stats.maxListeners, stats.peakListeners, stats.uniqueListeners, stats.bitrate);
            activity.trackInfoDescription = item.description;
            makeTrackInfoText(activity);
            // Set before showDialog(2), since onCreateDialog builds the info dialog only while
            // this is true.
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        });
    }

    /**
     * Forgets the finished lookup.
     */
    static void forgetLookup(Audio545712 activity) {
        activity.trackInfoItem = null;
        activity.statsTask = null;
    }

    /**
     * Makes the track info dialog's text from those fields that are not empty.
     */
    static void makeTrackInfoText(Audio545712 activity) {
        // Tag lines use the format resources and appear only for non-empty tags; the stats and
        // description lines are used as they are.
        String[] lines = {
                TextUtils.isEmpty(activity.trackInfoArtist) ? null : activity.getString(R.string.track_info_artist, activity.trackInfoArtist),
                TextUtils.isEmpty(activity.trackInfoAlbum) ? null : activity.getString(R.string.track_info_album, activity.trackInfoAlbum),
                TextUtils.isEmpty(activity.trackInfoGenre) ? null : activity.getString(R.string.track_info_genre, activity.trackInfoGenre),
                activity.trackInfoViewShoutcast,
                activity.trackInfoDescription };
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                // A newline goes only between lines, never before the first: with just an artist
                // and a description set, the text is the artist line, a newline and the
                // description.
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /**
     * Drops the previous track info dialog, so that the next showDialog(2) makes it anew.
     */
    static void removeTrackInfoDialog(Audio545712 activity) {
        activity.removeDialog(2);
    }
}
