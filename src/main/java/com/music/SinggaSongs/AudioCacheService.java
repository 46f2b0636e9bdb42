/*
 * Keeps the in-memory map of cached audio items for one current cache file, starts downloads into
 * it, deletes cached files, and hands reading and writing of cache files to the AudioCacheLoader
 * and AudioCacheSaver services. Each helper (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) reports back through local broadcasts. The four inner receivers registered in
 * onCreate turn those reports into map updates and re-broadcast them as AudioCache events. Shared
 * state ties the paths together: currentFile and currentMap, a static registry of maps keyed by
 * cache filename, the savingFile, loadingFile and queuedFile markers that keep one save and one
 * load per file in flight, and a set of pending URLs with a counter that keeps the download
 * notification up. A save happens only when item activity is newer than the last confirmed save.
 */
package com.music.SinggaSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by delegating most calls to currentMap, so a bound client and the
 * intent actions in onStartCommand act on the same map.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file that currentMap belongs to; it is empty until loadCache sets it.
     * Download broadcasts compare their AUDIO_CACHE_FILENAME extra against it to decide whether a
     * result belongs here.
     */
    String currentFile = "";
    /**
     * Filename handed to AudioCacheSaver; saveFile drops a second request for the same name until
     * a SAVED, CANCELLED or ERROR broadcast resets it to "". onCreate sets it to "" before any
     * save can start.
     */
    private String savingFile;
    /**
     * Filename handed to AudioCacheLoader. loadFile refuses to restart a load for this name, and
     * the loader receiver resets it to "" when the load ends.
     */
    private String loadingFile;
    /**
     * A file to load once the running save has finished; every outcome handled by the saver
     * receiver starts this load when it is non-empty and then clears it.
     */
    private String queuedFile = "";
    /**
     * Static registry of maps by cache filename, shared with any code that calls registerMap or
     * getMap. ConcurrentHashMap rejects null keys and values, which is why registerMap checks the
     * name and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set on every item status change and on successful loads. hasChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Set only when AudioCacheSaver confirms a save of savingFile. Example: activity at 5000 ms
     * and last save at 4000 ms means the cache is dirty; a confirmed save at 6000 ms makes it
     * clean again.
     */
    private long lastSaveTime;
    /**
     * Number of download starts still waiting for a result. Each startForegroundNotification call
     * adds one, and each tracked DOWNLOADED, CANCELLED or ERROR subtracts one. At zero the cache
     * is saved and the foreground notification is removed.
     */
    private int foregroundCount;
    /**
     * URLs whose downloads are queued or running. The field is null while no download is tracked
     * and is set back to null when the last URL is removed, so every reader goes through isPending
     * or a null check.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Given to every map this service creates or adopts, so the map's own file deletions are
     * reported as a DELETED broadcast or as an ERROR broadcast carrying a localized message with
     * the path. It must stay declared above currentMap: field initializers run in source order,
     * and placing it below would pass null into the map.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDelete(final String filename, final String path, boolean deleted) {
            if (deleted) {
                notifyDeleted(filename, path);
            } else {
                notifyErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // currently active map
    AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Installed as the status listener of currentMap. Every item status change marks the cache
     * dirty, is broadcast as STATUS_CHANGE with the enum constant name (for example "DOWNLOADED")
     * and the item key, and is forwarded to statusListener when one is set.
     */
    private AudioCacheControl.CacheStatusListener statusCallback = new AudioCacheControl.CacheStatusListener() {
        @Override
        public void onStatusChanged(final String filename, final CacheItem.CacheItemStatus status) {
            // Updating the activity time here is what makes saveCurrent write the cache after any
            // item change.
            lastActivityTime = System.currentTimeMillis();
            // use local broadcast to send status change
            Intent intent = new Intent();
            intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.music.SinggaSongs.extra.STATUS", status.name());
            intent.putExtra("com.music.SinggaSongs.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * startForeground always uses the same notification id, so repeated calls replace the one
     * download notification instead of stacking new ones. The counter records how many results
     * must still arrive before the notification is removed.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Adds, replaces or removes the registry entry for a cache filename. A null or empty name is
     * ignored, and the registry is created on first use.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the "notfound_" + filename flag from the private "AudioCacheService" preferences;
     * markNotFound writes this flag. Example: "songs" is looked up as "notfound_songs". An empty
     * name returns false without reading preferences. The name must not be null, since length() is
     * called on it.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean rc = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                rc = sp.getBoolean("notfound_".concat(filename), false);
            }
        }
        return rc;
    }

    /**
     * Starts AudioCacheSaver for one file. The intent carries only the filename; just before the
     * intent is sent, the map is put into the static registry, where getMap can find it by that
     * name.
     */
    private void saveFile(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            // A request for the file already being saved is dropped until the saver reports back.
            // savingFile is set before the service starts, so a repeat call right after also drops
            // out.
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra("com.music.SinggaSongs.extra.FILENAME", filename);
                savingFile = filename;
                // On Android 8 and later, a service started this way must call startForeground
                // promptly, or the system stops it.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Optional extra receiver of item status changes, called after the local broadcast.
     */
    private CacheStatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created in onCreate. Every notify method and every receiver sends through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes to disk in the background, but the new
     * value is visible in memory at once. This class never clears the flag.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome counts only when its filename equals
     * savingFile, so a late result for an earlier save is ignored. Each outcome resets savingFile
     * so the next saveFile can proceed, then starts any queued load. Only SAVED updates
     * lastSaveTime and re-broadcasts; CANCELLED and ERROR send the matching AudioCache broadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.music.SinggaSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // update the saved time
                    lastSaveTime = System.currentTimeMillis();
                    // Tells app listeners that the cache file now holds the saved state.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.music.SinggaSongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.music.SinggaSongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so a save requested while that load
                    // runs is not mistaken for the finished one.
                    savingFile = "";
                    // was attempting to load file while we were saving?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.music.SinggaSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";
                    // was attempting to load file while we were saving?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.music.SinggaSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    // was attempting to load file while we were saving?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The updater records downloads for cache files other than
     * the current one (see the non-current branch of FileDownloaderReceiver); its KEY extra is the
     * download URL. SAVED may fire the autoplay intent and always re-broadcasts DOWNLOADED. The
     * count goes down only for URLs still pending. CANCELLED and ERROR act only on pending URLs
     * and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.music.SinggaSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.music.SinggaSongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.music.SinggaSongs.extra.PATH");
                    if (intent.getBooleanExtra("com.music.SinggaSongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.SinggaSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // If the PendingIntent was cancelled, the exception is swallowed,
                                // so playback is skipped but the download still counts as
                                // finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // was this a download operation?
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // Reset to null so the empty state matches the state before any
                                // download.
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        // decrement the foreground counter
                        foregroundCount--;
                        // when the counter reaches 0, stop showing the notification
                        if (foregroundCount <= 0) {
                            // Clamped so an extra result cannot push the count below zero.
                            // Example: two downloads give a count of 2. The first result leaves 1
                            // and the notification stays; the second reaches 0, saves the cache
                            // and removes the notification.
                            foregroundCount = 0;
                            // save the updated cache
                            saveCurrent();
                            // stop the foreground service
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.music.SinggaSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.music.SinggaSongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // decrement the foreground counter
                    foregroundCount--;
                    // when the counter reaches 0, stop showing the notification
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save the updated cache
                        saveCurrent();
                        // stop the foreground service
                        stopForeground(true);
                    }
                }
            } else if ("com.music.SinggaSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.music.SinggaSongs.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // decrement the foreground counter
                    foregroundCount--;
                    // when the counter reaches 0, stop showing the notification
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // save the updated cache
                        saveCurrent();
                        // stop the foreground service
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, LOADED folds another file's
     * registered map into the current cache: mergeFrom is called on that map with currentMap as
     * the argument, that map becomes currentMap under the unchanged currentFile, and the other
     * file is deleted from disk, flagged not found and dropped from the registry. Without the
     * flag, only a load of currentFile counts; it is adopted through loadCache with merge on.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.music.SinggaSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.music.SinggaSongs.extra.MERGE_AND_DELETE", false)) {
                        boolean foundLoaded = false;
                        // A merge result naming the current file is ignored, since that would
                        // delete the file being used.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                foundLoaded = true;
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = statusCallback;
                                    if (map != currentMap && currentMap != null) {
                                        map.mergeFrom(currentMap);
                                    }
                                    currentMap = map;
                                    registerMap(currentFile, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // outcome does not affect the steps below.
                                File cached = getFileStreamPath(filename);
                                final String path = cached.getAbsolutePath();
                                if (cached.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onFileDeleted(boolean deleted) {
                                            // the result is not reported
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagged so isNotFound reports this file as gone, even before the
                                // background delete has run.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        // Counts as activity and is announced only when a registered map was
                        // actually found and merged.
                        if (foundLoaded) {
                            lastActivityTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Adopts the map registered for the file and merges in whatever currentMap
                        // gathered while the load was running.
                        loadCache(filename, true);
                        // was attempting to load file while we were loading?
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        // Cleared only after loadCache: if no map was registered, loadCache calls
                        // loadFile, which skips this name because it still equals loadingFile. So
                        // a LOADED without a map never starts another load.
                        loadingFile = "";
                    }
                }
            } else if ("com.music.SinggaSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFile)) {
                        notifyCancelled(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.music.SinggaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
                // In merge mode a missing file is only flagged, with no error broadcast; otherwise
                // an error is reported only for the file being loaded.
                if (intent.getBooleanExtra("com.music.SinggaSongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            } else if ("com.music.SinggaSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
                // Errors during merge loads are ignored; a plain load reports an error only when
                // it matches loadingFile.
                if (!intent.getBooleanExtra("com.music.SinggaSongs.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. isCurrent is true when the download was started for the
     * current cache file, as startDownload sets AUDIO_CACHE_FILENAME to currentFile. A result from
     * another file still updates currentMap when that map already has the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean isCurrent = false;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.music.SinggaSongs.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                isCurrent = true;
            }
            if ("com.music.SinggaSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
                // The map is marked DOWNLOADING and the URL is added to the pending set, where a
                // URL already added by startDownload stays a single entry.
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.music.SinggaSongs.extra.TO_PATH");
                    currentMap.setItemStatus(url, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(url);
                    notifyDownloading(url, path);
                }
            }
            if ("com.music.SinggaSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.music.SinggaSongs.extra.TO_PATH");
                        // Marks the item as stored on disk; deleteCachedFile sets the same flag
                        // back to false when the file is removed.
                        currentMap.setItemFlag(url, true);
                        currentMap.setItemStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.music.SinggaSongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.SinggaSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }
                        // was this a download operation?
                        boolean decrement = (isCurrent || isPending(url));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent after the pending set is updated, so a listener calling back into
                        // the service already sees the URL as no longer pending.
                        notifyDownloaded(url, path);
                        if (decrement) {
                            // decrement the foreground counter
                            foregroundCount--;
                            // when the counter reaches 0, stop showing the notification
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // save the updated cache
                                saveCurrent();
                                // stop the foreground service
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.music.SinggaSongs.extra.TO_PATH");
                        // All four values must be non-empty, or the updater is not started and the
                        // other file never records the download.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.music.SinggaSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the download broadcast, including AUTOPLAY
                                // and AUTOPLAY_INTENT, then sets explicitly the three the updater
                                // needs.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.music.SinggaSongs.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.music.SinggaSongs.extra.KEY", url);
                            serviceIntent.putExtra("com.music.SinggaSongs.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.music.SinggaSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    long value = intent.getLongExtra("com.music.SinggaSongs.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.music.SinggaSongs.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.music.SinggaSongs.extra.TO_PATH");
                    // Shows only the last path segment. Example: "/data/music/a.mp3" gives
                    // "a.mp3"; a path with only '\\' separators is split on that instead, and a
                    // path with no separator is shown whole.
                    String downloadName = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            downloadName = path.substring(pos + 1);
                        } else {
                            downloadName = path;
                        }
                    }
                    // Byte counts are narrowed to int for setProgress. The shared builder keeps
                    // the title and flags from getNotificationBuilder, and notifying with the
                    // foreground id replaces that notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(downloadName).setProgress((int) total, (int) value, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.music.SinggaSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    // Status is always recorded, but the count goes down only for downloads this
                    // service was tracking.
                    currentMap.setItemStatus(url, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement the foreground counter
                        foregroundCount--;
                        // when the counter reaches 0, stop showing the notification
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save the updated cache
                            saveCurrent();
                            // stop the foreground service
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.SinggaSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || currentMap.hasItem(url))) {
                    currentMap.setItemStatus(url, CacheItem.CacheItemStatus.ERROR);
                    String message = intent.getStringExtra("com.music.SinggaSongs.extra.ERROR_MESSAGE");
                    // A specific message is forwarded in an ERROR broadcast without a FILE extra;
                    // without one, the generic notifyError is sent.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.music.SinggaSongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.music.SinggaSongs.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        notifyError();
                    }
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement the foreground counter
                        foregroundCount--;
                        // when the counter reaches 0, stop showing the notification
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save the updated cache
                            saveCurrent();
                            // stop the foreground service
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the current cache only if an item changed after the last confirmed save. If
     * currentFile is still empty, saveFile does nothing.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            saveFile(currentFile, currentMap);
        }
    }

    /**
     * Saves currentMap under any given name whether or not it changed, and registers the map under
     * that name as well.
     */
    void saveCache(final String filename) {
        saveFile(filename, currentMap);
    }

    /**
     * Starts AudioCacheLoader as an ordinary service. The answer arrives as a LOADED,
     * FILE_NOT_FOUND, CANCELLED or ERROR broadcast handled by AudioCacheLoaderReceiver.
     */
    void loadFile(final String filename) {
        // skip a file that is already being loaded
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.music.SinggaSongs.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A file loaded now no longer needs to wait for a save to finish.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Makes filename the current cache. If a map is registered under that name, it is adopted with
     * this service's callbacks; with merge on, mergeFrom is called on it with the previous
     * currentMap. Otherwise a fresh empty map is registered and the loader is asked to read the
     * file. In both cases currentFile switches at once.
     */
    void loadCache(final String filename, boolean merge) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // The previous map's items are not carried into this fresh map.
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentMap.statusListener = statusCallback;
            registerMap(filename, currentMap);
            loadFile(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusCallback;
            if (merge && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFile = filename;
    }

    /**
     * This and the other setters apply only to currentMap, which is null only after onDestroy,
     * when the calls do nothing.
     */
    public void setItemStatus(final String url, final CacheItem.CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setItemStatus(url, status);
        }
    }

    /**
     * Same delegation to currentMap as setItemStatus, for the item size.
     */
    public void setItemSize(final String url, final int size) {
        if (currentMap != null) {
            currentMap.setItemSize(url, size);
        }
    }

    /**
     * Sets size and status in one call on the map.
     */
    public void setItemSizeAndStatus(final String url, final int size, final CacheItem.CacheItemStatus status) {
        if (currentMap != null) {
            currentMap.setItemSizeAndStatus(url, size, status);
        }
    }

    /**
     * Same delegation to currentMap as setItemStatus, for the item flag.
     */
    public void setItemFlag(final String url, final boolean flag) {
        if (currentMap != null) {
            currentMap.setItemFlag(url, flag);
        }
    }

    /**
     * Returns true once the request is accepted, before any deletion has finished. A request is
     * accepted only while ConnectionChecker reports a connection and the URL is cached. If the
     * file exists, it is deleted in the background and the callback resets the item or reports the
     * failure. If the file is already missing, the item is reset at once without a broadcast.
     */
    public boolean deleteCachedFile(final String url) {
        if (currentMap != null && url != null && url.length() > 0 && ConnectionChecker.isConnected() && currentMap.isCached(url)) {
            final String path = currentMap.getItemPath(url);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onFileDeleted(boolean deleted) {
                            if (deleted) {
                                currentMap.setItemFlag(url, false);
                                currentMap.setItemStatus(url, CacheItem.CacheItemStatus.READY);
                                notifyDeleted(url, path);
                            } else {
                                notifyErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    currentMap.setItemFlag(url, false);
                    currentMap.setItemStatus(url, CacheItem.CacheItemStatus.READY);
                }
            }
            // Also returned when the map has no path for the URL, in which case nothing is
            // changed.
            return true;
        }
        return false;
    }

    /**
     * Creates the set on first use. A URL that is already present is not added a second time.
     */
    private void addPending(final String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Built once and reused for every download notification on the "audio_cache" channel that
     * onCreate creates on Android 8 and later. Later setContentText and setProgress calls change
     * this shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false for a missing map or URL, or when there is no
     * connection. A cached item whose file has gone falls through and is downloaded again.
     */
    public boolean startDownload(final String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // if this item is already in the download queue, then return immediately
        if (isPending(url)) {
            return true;
        }
        if (currentMap != null && url != null && url.length() > 0) {
            if (!overwrite && currentMap.isCached(url)) {
                String path = currentMap.getItemPath(url);
                File file = new File(path);
                if (file.exists()) {
                    currentMap.setItemStatus(url, CacheItem.CacheItemStatus.READY);
                    notifyAlreadyInCache(url, path);
                    return true;
                }
            }
            // prevent file I/O if no internet connection
            if (ConnectionChecker.isConnected()) {
                // place the service in the foreground
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentMap.setItemStatus(url, CacheItem.CacheItemStatus.QUEUED);
                // make sure the directory exists
                File dir = new File(currentMap.getDirectory());
                // Ensures the cache directory exists before the downloader writes into it.
                dir.mkdirs();
                // The target path is stored in the map first, so getItemPath already returns it
                // while the download runs.
                final String path = currentMap.generatePath(url);
                currentMap.setItemPath(url, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.music.SinggaSongs.extra.FROM_URI", url);
                downloadIntent.putExtra("com.music.SinggaSongs.extra.TO_PATH", currentMap.getItemPath(url));
                downloadIntent.putExtra("com.music.SinggaSongs.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.music.SinggaSongs.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.music.SinggaSongs.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.music.SinggaSongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.music.SinggaSongs.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadIntent.putExtra("com.music.SinggaSongs.extra.OVERWRITE", false);
                // Tells the downloader which response MIME types to reject.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.music.SinggaSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Registered as pending, so a repeated startDownload for this URL returns early.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: a cached copy is kept, with no autoplay and no callback intent.
     */
    public boolean downloadFile(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Strict comparison: equal times, including the initial 0 and 0, count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Bound clients receive a ServiceBinder wrapping this instance and call the AudioCacheControl
     * methods on it directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sets up the service in dependency order. The broadcast manager comes first because the
     * receivers and notify methods use it, then the notification channel, then the map and its
     * listener. The four receivers are registered last. Resetting savingFile and loadingFile to ""
     * puts the first save and load on a known starting value.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // setup broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // setup Android 8 notification channel
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later require a channel before any notification is posted. This one is
        // quiet: low importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel ("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // replace a missing or default map
        if (currentMap == null || currentMap == AudioCacheMap.defaultMap) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Installed on whichever map is current, so changes raise STATUS_CHANGE broadcasts and
        // mark the cache dirty.
        currentMap.statusListener = statusCallback;
        // setup FileDownloader broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.SinggaSongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.music.SinggaSongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.music.SinggaSongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.music.SinggaSongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.SinggaSongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // setup AudioCacheSaver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.SinggaSongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.music.SinggaSongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.music.SinggaSongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        // setup AudioCacheLoader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.SinggaSongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.music.SinggaSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.music.SinggaSongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.music.SinggaSongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        // setup AudioCacheUpdater broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.music.SinggaSongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.music.SinggaSongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.music.SinggaSongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; the intent and its action must not be null. START and
     * SET_ITEM only get the service running. START_NOT_STICKY means the system does not recreate
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        if (action.equals("com.music.SinggaSongs.AudioCache.action.START")) {
        } else if (action.equals("com.music.SinggaSongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
            // With no FILENAME extra, the current file is saved. ONLY_IF_CHANGED then skips the
            // save when nothing changed since the last confirmed one.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            if (!intent.getBooleanExtra("com.music.SinggaSongs.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.music.SinggaSongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
            // With no FILENAME extra, the current file is reloaded. If there is no current file
            // either, filename stays null, and loadFile ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // another file becomes the current one; the current one is read again
            if (filename != null && !filename.equals(currentFile)) {
                loadCache(filename, true);
            } else {
                loadFile(filename);
            }
        } else if (action.equals("com.music.SinggaSongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.music.SinggaSongs.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.SinggaSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.SinggaSongs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.SinggaSongs.extra.AUTOPLAY_INTENT");
            // A missing FROM_URI gives a null URL, which startDownload rejects.
            startDownload(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.music.SinggaSongs.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.music.SinggaSongs.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Only the default behaviour; the service keeps running when the app task is removed.
     */
    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * This getter and the lookups below return "", false or CacheItem.empty() when no map is
     * present.
     */
    public String getDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    public boolean isCached(final String url) {
        if (currentMap != null) {
            return currentMap.isCached(url);
        }
        return false;
    }

    public String getItemPath(final String url) {
        if (currentMap != null) {
            return currentMap.getItemPath(url);
        }
        return "";
    }

    public String getItemName(final String url) {
        if (currentMap != null) {
            return currentMap.getItemName(url);
        }
        return "";
    }

    public boolean hasItem(final String url) {
        if (currentMap != null) {
            return currentMap.hasItem(url);
        }
        return false;
    }

    public CacheItem getItem(final String url) {
        if (currentMap != null) {
            return currentMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * Every notify method sends a local broadcast with CATEGORY_DEFAULT to listeners inside the
     * app.
     */
    void notifyLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDownloading(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.SinggaSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDownloaded(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.SinggaSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.SinggaSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the item or file it concerns.
     */
    void notifyErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.SinggaSongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void notifyCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDeleted(final String url, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.SinggaSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.SinggaSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.SinggaSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe check that tolerates both a missing set and a null URL.
     */
    boolean isPending(final String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Receivers are unregistered first so no late helper result changes state during teardown. The
     * final saveCurrent still starts the saver, but its SAVED reply is no longer received.
     * Callbacks are then detached, because the map may stay in the static registry after this
     * service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        // With currentMap null, every delegating method returns its default instead of touching
        // the old map.
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

}
