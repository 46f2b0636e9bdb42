package com.music.SinggaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file that it was started for, when that file is no
 * longer the current one, and broadcasts SAVED, ERROR, or CANCELLED when it is stopped first,
 * each with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile Intent updating;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    private void broadcast(String action, Intent start) {
        Intent intent = new Intent("com.music.SinggaSongs.AudioCacheUpdater.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(start.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.music.SinggaSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.music.SinggaSongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.SinggaSongs.extra.KEY");
        updating = intent;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, intent.getStringExtra("com.music.SinggaSongs.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, filename);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        } finally {
            updating = null;
        }
    }

    @Override
    public void onDestroy() {
        Intent start = updating;
        if (start != null) {
            broadcast("CANCELLED", start);
        }
        super.onDestroy();
    }
}
