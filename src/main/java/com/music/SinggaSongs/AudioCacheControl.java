package com.music.SinggaSongs;

/**
 * The audio cache, as AudioCacheService offers it.
 */
public interface AudioCacheControl {

    /**
     * Called on the thread that set the status, outside the map's lock.
     */
    interface CacheStatusListener {
        void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
    }
}
