package com.mivorio.dev622020.app1024791;

/**
 * Owner of an audio cache; its listeners hear of every status change of a cache item.
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
