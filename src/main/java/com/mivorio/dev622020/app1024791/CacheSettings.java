package com.mivorio.dev622020.app1024791;

import android.os.Environment;

/**
 * Whether the audio cache can be used. The cache directory lives on external storage, so the
 * cache works only while that storage is mounted; queued downloads start by themselves only when
 * there is also a network.
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled() && NetworkChecker.isAvailable();
    }
}
