package com.music.SinggaSongs;

/**
 * Receives the tags of an audio file track, or null when none could be read.
 */
interface TrackInfoCallback {
    /**
     * A null argument still makes TrackTagsCallback open the dialog.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
