package com.music.SinggaSongs;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name; broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as it was started.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    String handle(Intent intent) {
        String filename = intent.getStringExtra("com.music.SinggaSongs.extra.FILENAME");
        try {
            // The map is registered only after the whole file has been read. A missing or
            // unreadable file leaves any earlier registration as it was.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
