/*
 * Persists a map that must already be registered in AudioCacheService, for example by
 * AudioCacheLoader, running on IntentService's worker thread.
 */
package com.mivorio.dev622020.app1024791;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under a filename to that file in the app's files dir and answers
 * SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
        // A name with no registered map gives ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent i = new Intent("com.mivorio.dev622020.app1024791.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
