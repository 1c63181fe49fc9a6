package com.mivorio.dev622020.app1024791;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished under a cache file other than the current one: marks the item
 * downloaded and pinned in that file's map and writes the file, then answers SAVED (or ERROR)
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; other actions and a null intent get no reply.
        if (intent == null || !"com.mivorio.dev622020.app1024791.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.PATH");
        String result = "ERROR";
        // A missing filename, key or path answers ERROR without touching any file; an empty key or
        // path is accepted.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                // The map in memory is the latest; without one the file is read, or a new map
                // started when there is no file yet.
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    // A map read here is not registered, so its changes only reach the file.
                    map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getMaxCacheSize())
                            : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
                map.setFilePath(key, path);
                // Pinned before the status is set, so the eviction inside setStatus skips this
                // item.
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeTo(file);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
            }
        }
        Intent i = new Intent("com.mivorio.dev622020.app1024791.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are echoed back unchanged, whatever the result.
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
