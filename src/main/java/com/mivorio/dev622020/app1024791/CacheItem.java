package com.mivorio.dev622020.app1024791;

/**
 * One entry of the audio cache: the state of a track's download or playback, whether its file is
 * kept (pinned), its playback progress, and the name and path of its file in the cache directory.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, ERROR, CANCELLED, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // Handed out for URLs the cache does not hold; never changed.
    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus state = CacheStatus.READY;
    // Pinned: the downloaded file is kept and never evicted.
    public boolean cached;
    public int progress;
    public String fileName = "";
    public String filePath = "";

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.progress = progress;
        item.fileName = fileName;
        item.filePath = filePath;
        return item;
    }
}
