package com.mivorio.dev622020.app1024791;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL. It generates the paths of downloaded files in
 * the cache directory, evicts the least recently used unpinned items once it holds more than its
 * size, and reads and writes itself as JSON.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /** Shared map that holds nothing; a service never keeps it as its own map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null; status changes then go unreported.
     */
    public CacheController.StatusListener statusListener;
    public FileDeleteListener deleteListener;
    /**
     * Unpinned items beyond this count are evicted; with 0, every unpinned item goes at the next
     * change.
     */
    private final int maxSize;
    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * deleteListener may be null; files are then deleted without a report.
     */
    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev622020.app1024791/cache/audio").getPath();
    }

    /**
     * A path in the cache directory named after the URL's last path segment, with the URL's hash
     * in front so different URLs with the same file name don't share a file.
     */
    public String generateFilePath(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // Any character other than a letter, digit, dot, underscore or hyphen becomes "_"; a URL
        // ending in "/" leaves an empty name.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "audio";
        }
        // The hash covers the whole URL, query included, so URLs differing only in the query get
        // different files.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * containsKey does not count as a use, so this check leaves the eviction order alone.
     */
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * The item for the URL, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String url) {
        // get() counts as a use and moves the item to the most recent end of the eviction order.
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * An unknown URL gives the empty item's state and adds no entry.
     */
    public CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * Downloaded: pinned, or finished downloading and not yet reset.
     */
    public synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && (item.cached || item.state == CacheItem.CacheStatus.DOWNLOADED);
    }

    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    public String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * obtain adds an item for an unknown URL, so this can grow the map and trigger eviction.
     */
    public void setFilePath(String url, String path) {
        synchronized (this) {
            CacheItem item = obtain(url);
            item.filePath = path;
            item.fileName = new File(path).getName();
        }
        // evict takes the lock itself and deletes files outside it.
        evict();
    }

    public void setProgress(String url, int progress) {
        synchronized (this) {
            obtain(url).progress = progress;
        }
        evict();
    }

    public void setStatus(String url, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            // Only a real change is reported; setting the same status again is silent.
            changed = item.state != status;
            item.state = status;
        }
        evict();
        if (changed) {
            notifyStatus(url, status);
        }
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            // A change of progress alone is never reported; only setStatus below may notify.
            obtain(url).progress = progress;
        }
        setStatus(url, status);
    }

    /**
     * A change of the pinned flag is reported like a status change, so it gets saved.
     */
    public void setPinned(String url, boolean pinned) {
        boolean changed;
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.cached != pinned;
            item.cached = pinned;
            status = item.state;
        }
        evict();
        if (changed) {
            notifyStatus(url, status);
        }
    }

    /**
     * Takes in the other map's items, which are the more recent ones; an item downloaded here is
     * kept when the other map's item for the URL is not downloaded.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so both locks are
        // never held at once.
        List<Map.Entry<String, CacheItem>> incoming = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                incoming.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming) {
                // get() counts as a use, so every incoming key already here moves to the recent
                // end, kept or not.
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                // Example: mine DOWNLOADED and theirs unpinned and not downloaded keeps mine; if
                // theirs is pinned or DOWNLOADED, theirs replaces mine.
                boolean keepMine = mine != null && (mine.cached || mine.state == CacheItem.CacheStatus.DOWNLOADED)
                        && !(theirs.cached || theirs.state == CacheItem.CacheStatus.DOWNLOADED);
                if (!keepMine) {
                    items.put(e.getKey(), theirs);
                }
            }
        }
        // A merge can exceed maxSize; eviction then drops this map's untouched unpinned items
        // before the merged ones.
        evict();
    }

    /**
     * Writes the items to the file as JSON.
     */
    public void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            // Entries are written eldest first, so readFrom restores the same eviction order.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                JSONObject o = new JSONObject();
                o.put("key", e.getKey());
                o.put("status", item.state.name());
                o.put("pinned", item.cached);
                o.put("progress", item.progress);
                o.put("fileName", item.fileName);
                o.put("filePath", item.filePath);
                array.put(o);
            }
        }
        // The stream is closed even if the write throws.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by writeTo, with no listeners.
     */
    public static AudioCacheMap readFrom(File file, int maxSize) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The top-level object must hold an "items" array, or a JSONException is thrown.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // Items read here are not evicted even beyond maxSize; eviction runs at the next change.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // An unknown status name throws IllegalArgumentException.
            item.state = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.cached = o.getBoolean("pinned");
            item.progress = o.getInt("progress");
            item.fileName = o.getString("fileName");
            item.filePath = o.getString("filePath");
            map.items.put(o.getString("key"), item);
        }
        return map;
    }

    /**
     * Called only under the map's lock; creates and inserts an empty item for an unknown URL.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(String url, CacheItem.CacheStatus status) {
        // The listener is read into a local once, so clearing it meanwhile doesn't cause a call on
        // null.
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * Removes least recently used unpinned items while the map holds more than its size, and
     * deletes their files.
     */
    private void evict() {
        List<String[]> removed = new ArrayList<>();
        synchronized (this) {
            // Example: maxSize 3, five items, eldest pinned: the next two unpinned items go. If
            // pinned items alone exceed maxSize, the map stays over size.
            int excess = items.size() - maxSize;
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (excess > 0 && it.hasNext()) {
                Map.Entry<String, CacheItem> e = it.next();
                if (!e.getValue().cached) {
                    removed.add(new String[] {e.getKey(), e.getValue().filePath});
                    it.remove();
                    excess--;
                }
            }
        }
        for (final String[] r : removed) {
            // Only an existing file is deleted; an empty path or a missing file gives no delete
            // report.
            if (r[1].length() > 0 && new File(r[1]).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        // Read when the deletion ends, so whichever listener is set then gets the
                        // result.
                        FileDeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(r[0], r[1], success);
                        }
                    }
                }).execute(r[1]);
            }
        }
    }
}
