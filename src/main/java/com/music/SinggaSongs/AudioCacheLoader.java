package com.music.SinggaSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map under that name and broadcasts LOADED,
 * FILE_NOT_FOUND, ERROR, or CANCELLED when it is stopped first, each with the start intent's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private volatile Intent loading;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String action, Intent start) {
        Intent intent = new Intent("com.music.SinggaSongs.AudioCacheLoader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(start.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
        loading = intent;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            broadcast("LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        } finally {
            loading = null;
        }
    }

    @Override
    public void onDestroy() {
        Intent start = loading;
        if (start != null) {
            broadcast("CANCELLED", start);
        }
        super.onDestroy();
    }
}
