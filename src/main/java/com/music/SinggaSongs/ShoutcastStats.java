package com.music.SinggaSongs;

/**
 * The values of a SHOUTcast v1 stats line.
 */
final class ShoutcastStats {

    /**
     * The fields follow the order of the stats line: values 0 to 5 are numbers, and value 6 is the
     * song.
     */
    final int currentListeners;
    /** 1 when the stream is up, 0 when it is down. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Holds everything after the sixth comma, so it can contain commas itself.
     */
    final String currentSong;

    ShoutcastStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }
}
