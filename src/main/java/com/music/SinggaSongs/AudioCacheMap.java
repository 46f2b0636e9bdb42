/*
 * Keeps an access-ordered LinkedHashMap from address to CacheItem, so the eldest entry is the
 * least recently used. Reads through getItem and writes through item both count as use, while
 * hasItem does not; an address that is not held reads as an empty UNKNOWN item without being
 * added. When a put leaves more than size entries, the eldest is dropped, its file is deleted if
 * it exists and deleteCallback hears of it. save writes entries in map order and load re-adds them
 * in that order, so recency survives a round trip; status changes are passed to statusListener.
 */
package com.music.SinggaSongs;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of an audio cache: a CacheItem for each address, at most size of them. Beyond that
 * the least recently used item is removed, its file deleted and the removal reported through
 * deleteCallback. Kept in a JSON file in the app's private files.
 */
public class AudioCacheMap {

    interface CacheDeleteCallback {
        void onDelete(String filename, String path, boolean deleted);
    }

    /**
     * A shared map with the default size and no delete callback.
     */
    static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Volatile so a listener set on one thread is seen by the thread that changes a status.
     */
    volatile AudioCacheControl.CacheStatusListener statusListener;
    volatile CacheDeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int size, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, orders entries by access rather than insertion;
        // removeEldestEntry runs after each put.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with size 2: after a and b, putting c gives three entries, so a is
                // removed, unless a was read after b was added, which makes b the eldest.
                if (size() <= size) {
                    return false;
                }
                String path = eldest.getValue().path;
                // An empty path means no file was recorded, so nothing is deleted or reported; a
                // file that no longer exists is not reported either.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    CacheDeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is dropped even when deleting its file failed; the callback then gets
                // deleted as false.
                return true;
            }
        };
    }

    /**
     * Takes the items of other that this map does not hold.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Keys already here keep their own item. Added items are the same CacheItem objects as in
        // other, and each add may evict this map's eldest entry.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private CacheItem item(String url) {
        // Unlike getItem, this adds a new READY item for an unknown address, and that put may
        // evict the eldest entry.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    synchronized void setItemPath(String url, String path) {
        item(url).path = path;
    }

    synchronized String getItemPath(String url) {
        // An address that is not held yields an empty path.
        return getItem(url).path;
    }

    /**
     * The path in the cache directory for the file of url.
     */
    String generatePath(String url) {
        // Keeps the part after the last slash with characters other than letters, digits, dot,
        // underscore and hyphen replaced: .../My Song.mp3 gives My_Song.mp3, prefixed by the hex
        // hash of the whole address and an underscore, so equal names from different addresses
        // usually get different paths.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(url.hashCode()) + "_" + name;
    }

    String getDirectory() {
        // The files go to external storage, unlike the map itself, which save writes to the app's
        // private files.
        return new File(Environment.getExternalStorageDirectory(), "SinggaSongs").getAbsolutePath();
    }

    synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    synchronized String getItemName(String url) {
        String path = getItem(url).path;
        // The file name after the last slash: /x/y/song.mp3 gives song.mp3, and an empty path
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    void setItemStatus(String url, CacheItem.CacheItemStatus status) {
        // The listener is called after the lock is released, so it runs without holding this map.
        synchronized (this) {
            item(url).status = status;
        }
        AudioCacheControl.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized void setItemSize(String url, int size) {
        item(url).size = size;
    }

    void setItemSizeAndStatus(String url, int size, CacheItem.CacheItemStatus status) {
        setItemSize(url, size);
        setItemStatus(url, status);
    }

    synchronized void setItemFlag(String url, boolean cached) {
        item(url).cached = cached;
    }

    /**
     * Writes the items, least recently used first, to a private file.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // openFileOutput in MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Entries go out in iteration order, eldest first, so load rebuilds the same
                // recency order.
                array.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
                        .put("path", item.path).put("size", item.size).put("cached", item.cached));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that save wrote; throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reads until the stream reports no more bytes; the whole file is held in memory
            // before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The loaded map has the default size and no callbacks; a file with more entries than that
        // keeps only the most recent ones as they are re-added, and the evicted entries' files are
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("url"));
                // An unknown status name throws IllegalArgumentException, which is reported like
                // JSON errors, as an IOException.
                item.status = CacheItem.CacheItemStatus.valueOf(json.getString("status"));
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.cached = json.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
        return map;
    }
}
