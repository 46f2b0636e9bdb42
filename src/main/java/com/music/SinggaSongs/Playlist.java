/*
 * Holds a playlist's fields and tracks, with two helpers that produce one. PlaylistLoader reads a
 * playlist from a private JSON file or writes its playlist to one, and the
 * Playlist(PlaylistLoader, Context) constructor copies what it read. PlaylistExpander collects
 * tracks from parallel arrays and builds a new Playlist from them. Both helpers keep a volatile
 * state that another thread can set to CANCELLED; their loops check it between buffers or tracks
 * and drop the result when it is set.
 */
package com.music.SinggaSongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, description, artwork, author, version and tracks.
 */
public class Playlist {

    final String id;
    final String name;
    String description;
    String artwork;
    String author;
    int version;
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose playlist is set, by a successful load or the one-argument
        // constructor; the track list is a new list holding the same AudioItem objects.
        this(loader.playlist.id, loader.playlist.name);
        description = loader.playlist.description;
        artwork = loader.playlist.artwork;
        author = loader.playlist.author;
        version = loader.playlist.version;
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {

        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. Stops early when the load is
         * cancelled from another thread.
         */
        void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the read early; the truncated text then usually fails to parse,
                // and the catch leaves the CANCELLED state in place while still throwing.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist(json.getString("id"), json.getString("name"));
                // Only id, name, tracks, each track's file and timestamp are required; missing
                // optional strings read as empty and a missing version as 0.
                read.description = json.optString("description");
                read.artwork = json.optString("artwork");
                read.author = json.optString("author");
                read.version = json.optInt("version");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
                // A cancelled load keeps the previous playlist and timestamp; otherwise timestamp,
                // playlist and LOADED are set together, and a missing timestamp throws before any
                // of them changes.
                if (!isCancelled()) {
                    timestamp = json.getLong("timestamp");
                    playlist = read;
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                // FAILED does not overwrite CANCELLED, so a cancel stays visible after the
                // exception.
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                throw new IOException("Unreadable playlist " + fileName, e);
            }
        }

        /**
         * Writes the loader's playlist, so one must be set, through the constructor or by load.
         */
        void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // JSONObject.put with a null value leaves the key out, so a null title or
                    // description is absent from the file and loads back as an empty string.
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // The save time goes into the file too, so a later load sets the same timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("version", playlist.version)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.SAVED;
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + fileName, e);
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from string arrays of tracks.
     */
    public static class PlaylistExpander {

        enum ExpanderState { STARTED, EXPANDING, BUILT, CANCELLED }

        volatile ExpanderState state = ExpanderState.STARTED;
        String description;
        String artwork;
        String author;
        int version;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * files sets the count: the other arrays need at least as many entries, entry i of each
         * describing track i. Each call appends; the state leaves STARTED only once and stays
         * CANCELLED if it already is.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpanderState.STARTED) {
                state = ExpanderState.EXPANDING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null when the expansion was cancelled.
         */
        Playlist build() {
            // With no tracks added, build still returns a playlist with an empty track list.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.version = version;
            // The playlist gets its own copy of the list, so later addTracks calls do not change
            // it.
            playlist.tracks.addAll(tracks);
            state = ExpanderState.BUILT;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
