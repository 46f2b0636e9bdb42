package com.music.SinggaSongs;

/**
 * One track of a playlist: the address of its file or stream, its title, description and track
 * type, which tells a SHOUTcast stream from an audio file.
 */
public class AudioItem {

    /**
     * trackType is compared with equals. Any other value, including "" from a playlist that omits
     * it, means a file.
     */
    static final String TYPE_SHOUTCAST = "shoutcast";

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
