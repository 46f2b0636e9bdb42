package com.music.SinggaSongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that private file, in the foreground, and
 * broadcasts SAVED, ERROR, or CANCELLED when it is stopped first.
 */
public class AudioCacheSaver extends IntentService {

    private volatile String saving;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache's file services, on the channel that
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent("com.music.SinggaSongs.AudioCacheSaver.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        saving = filename;
        try {
            if (map == null) {
                throw new IOException("No audio cache registered as " + filename);
            }
            map.save(this, filename);
            broadcast("SAVED", filename);
        } catch (IOException e) {
            broadcast("ERROR", filename);
        } finally {
            saving = null;
        }
    }

    @Override
    public void onDestroy() {
        String filename = saving;
        if (filename != null) {
            broadcast("CANCELLED", filename);
        }
        super.onDestroy();
    }
}
