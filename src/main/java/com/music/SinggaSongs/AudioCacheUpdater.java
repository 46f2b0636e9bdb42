/*
 * Records one finished download in a cache map and writes that map back to its file. It prefers
 * the map registered under the filename, falls back to loading the file, and starts an empty
 * default-size map when the file does not exist.
 */
package com.music.SinggaSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download as cached in the cache file AUDIO_CACHE_FILENAME that it was
 * started for, in the foreground; broadcasts SAVED or ERROR with KEY, PATH and the copied extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, notification(this));
    }

    @Override
    String handle(Intent intent) {
        // Any other action does nothing and broadcasts nothing.
        if (!"com.music.SinggaSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return null;
        }
        String filename = intent.getStringExtra("com.music.SinggaSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.SinggaSongs.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A loaded or new map is not registered, so only the file sees the change.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, intent.getStringExtra("com.music.SinggaSongs.extra.PATH"));
            map.setItemFlag(key, true);
            // Status is set last, so a status listener sees the path and flag already in place.
            map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
