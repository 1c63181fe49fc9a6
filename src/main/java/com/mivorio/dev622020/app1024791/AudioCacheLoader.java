/*
 * Loads a saved cache map on a worker thread and announces the outcome by local broadcast. A
 * readable file is parsed with the service's maximum cache size and registered in
 * AudioCacheService under its own filename, which is how AudioCacheSaver and AudioCacheUpdater
 * later find the same map.
 */
package com.mivorio.dev622020.app1024791;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files dir, registers the map under its filename and answers
 * LOADED, FILE_NOT_FOUND or ERROR, passing FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
        // A missing or empty name returns before any broadcast, so nobody hears back.
        if (filename == null || filename.length() == 0) {
            return;
        }
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file, AudioCacheService.getMaxCacheSize()));
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
        // The flag defaults to false when the request lacks it.
        i.putExtra("com.mivorio.dev622020.app1024791.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
