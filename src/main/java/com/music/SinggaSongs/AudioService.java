package com.music.SinggaSongs;

/**
 * The playback side's hooks for the playlist manager: they keep the playlist that playback uses.
 */
final class AudioService {

    /**
     * Read across threads; the hooks only replace the reference.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
