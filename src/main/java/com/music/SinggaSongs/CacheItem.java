package com.music.SinggaSongs;

/**
 * One cached address: its status, the path of its file, its size and whether it is cached.
 */
public class CacheItem {

    public enum CacheItemStatus { UNKNOWN, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Stored items start READY with an empty path. Only empty() gives UNKNOWN, meaning the map
     * does not hold the address.
     */
    CacheItemStatus status = CacheItemStatus.READY;
    String path = "";
    int size;
    boolean cached;

    /**
     * The item for an address that a map does not hold.
     */
    static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.status = CacheItemStatus.UNKNOWN;
        return item;
    }
}
