package com.music.SinggaSongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file, in the foreground; broadcasts
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground, under the shared audio cache notification.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Only a registered map can be saved. For any other filename nothing is written and ERROR
        // is broadcast.
        if (map == null) {
            return "ERROR";
        }
        try {
            map.save(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
