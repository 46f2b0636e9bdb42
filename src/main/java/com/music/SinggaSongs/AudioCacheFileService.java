package com.music.SinggaSongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A service of the audio cache's files: handles one intent at a time and reports each as a local
 * broadcast, com.music.SinggaSongs.NAME.broadcast.ACTION, with the intent's extras; CANCELLED when
 * it is stopped first.
 */
abstract class AudioCacheFileService extends IntentService {

    private final String broadcastPrefix;
    /**
     * Volatile, because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile Intent handling;

    AudioCacheFileService(String name) {
        super(name);
        // With the name "AudioCacheSaver", SAVED goes out as
        // com.music.SinggaSongs.AudioCacheSaver.broadcast.SAVED.
        broadcastPrefix = "com.music.SinggaSongs." + name + ".broadcast.";
    }

    /**
     * The foreground notification of these services, on the channel that AudioCacheService
     * creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Does the intent's work and answers the action to broadcast, or null for none.
     */
    abstract String handle(Intent intent);

    private void broadcast(String action, Intent start) {
        Intent intent = new Intent(broadcastPrefix + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(start.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept, so that onDestroy can report an intent that is still being handled as CANCELLED.
        handling = intent;
        try {
            String action = handle(intent);
            if (action != null) {
                broadcast(action, intent);
            }
        } finally {
            // Cleared in finally, so an intent that finished or threw is never reported as
            // CANCELLED.
            handling = null;
        }
    }

    @Override
    public void onDestroy() {
        // Copied, because the worker may clear the field at any moment.
        Intent start = handling;
        if (start != null) {
            broadcast("CANCELLED", start);
        }
        super.onDestroy();
    }
}
