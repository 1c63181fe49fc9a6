/*
 * Runs the audio cache as an Android service. It keeps one AudioCacheMap for the selected cache
 * file, takes commands through onStartCommand or through bound calls, and hands slow work to
 * helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) that it
 * starts with intents. Those helpers report back by local broadcast to four inner receivers, which
 * update item statuses in the map and announce results again as AudioCache broadcasts. A static
 * registry of maps keyed by cache filename lets the map for a file be found again when the service
 * switches files. While downloads are in flight, a pending-url set and a counter keep the service
 * in the foreground; when the count reaches zero, changes newer than the last save are written
 * out.
 */
package com.mivorio.dev622020.app1024791;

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
 * Lifecycle callbacks and the receivers registered with LocalBroadcastManager run on the main
 * thread, so the instance fields below change on that thread. The static registry is a
 * ConcurrentHashMap and tolerates access from other threads.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Optional outside listener; mapStatusListener forwards each status change to it after
     * broadcasting, and when it is null only the broadcast goes out.
     */
    private CacheController.StatusListener statusListener;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onCreate
     * registers only when the field is null, and onDestroy unregisters and clears it.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the current map belongs to, with "" meaning none is selected yet. It
     * tags each download request so later broadcasts can be matched to this file.
     */
    private String currentFilename = "";
    /**
     * File whose save is in flight. A second save of the same name is dropped, not queued, until
     * the saver's SAVED, CANCELLED or ERROR broadcast clears it; "" means no save is running.
     */
    private String savingFilename;
    /**
     * File whose plain load is in flight. It blocks a duplicate startLoading of the same name and
     * is cleared by the loader's result broadcasts or onDestroy.
     */
    private String loadingFilename;
    /**
     * When non-empty, this file is loaded as soon as the in-flight save ends, whatever its
     * outcome.
     */
    private String queuedFilename = "";
    /**
     * Attached to every map this service creates or adopts, so deletions the map carries out are
     * reported as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * deleteListener is assigned above, so it is set by the time this runs; mapStatusListener,
     * declared below, is still null here, which is why onCreate attaches it afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    /**
     * Each status change in the current map stamps lastChangeTime, which feeds hasUnsavedChanges.
     * It then announces the change with the status enum name and the item key.
     */
    private CacheController.StatusListener mapStatusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.mivorio.dev622020.app1024791.extra.STATUS", status.name());
            i.putExtra("com.mivorio.dev622020.app1024791.extra.FILE", key);
            broadcastManager.sendBroadcast(i);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Both are System.currentTimeMillis values starting at 0, so a fresh service counts as saved
     * until its first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Static, so it outlives any one service instance: a map registered before onDestroy can be
     * found and reused by a later instance.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Created on first use and set back to null when its last url is removed, so a null set and an
     * empty set both mean nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per foreground notification posted by enqueueDownload and lowered by the
     * receivers; it is clamped at 0, and reaching 0 stops the foreground state.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Set in onCreate; every send and registration in this class goes through it, so it must be
     * set before any command is handled.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Must finish before onStartCommand or bound calls, since it creates the broadcast manager,
     * the notification channel and the receivers the other methods use.
     */
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channel for download progress
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id used in getNotificationBuilder. On
            // API 26 and later, a notification posted to a channel that does not exist is not
            // shown.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map; this covers a map that is missing or equal to
        // the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if each of its categories is in the filter, so
            // broadcasts tagged DEFAULT, as this service's own are, need this entry.
            fileDownloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev622020.app1024791.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev622020.app1024791.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev622020.app1024791.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts at "" so the equals checks against it have a value to compare.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev622020.app1024791.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev622020.app1024791.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev622020.app1024791.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The intent must carry an action, since equals is called on it directly.
        String action = intent.getAction();
        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it, so the action read above always comes from a real request.
        int res = START_NOT_STICKY;
        // START only gets the service running; it changes no state.
        if (action.equals("com.mivorio.dev622020.app1024791.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev622020.app1024791.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file; if both are
            // empty, startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last save: lastChangeTime 1500 and lastSaveTime 1200 saves, while 1200 against 1500
            // does not.
            if (!onlyIfChanged || hasUnsavedChanges() ) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev622020.app1024791.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Only a load result for the current file is applied by the loader receiver, so naming
            // some other file here starts a load whose data is not switched in.
            startLoading(filename);
        } else if (!action.equals("com.mivorio.dev622020.app1024791.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.dev622020.app1024791.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY_INTENT");
                // The boolean result is dropped; a refused request shows up only as the absence of
                // any broadcast for that url.
                enqueueDownload(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.mivorio.dev622020.app1024791.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI");
                deleteCache(url);
            }
        }

        return res;
    }

    private void startForegroundNotification(Notification n) {
        // Counted before startForeground so the count matches the notifications the receivers
        // later release one by one.
        ++activeDownloads;
        // Reposting with the same id replaces the one notification instead of adding another, and
        // the PROGRESS handler updates that same id.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Saves to currentFilename only when a status change is newer than the last save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            // An empty currentFilename makes startSaving ignore this, so nothing is saved before a
            // cache file is selected.
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // Requires a non-empty name, a map and no save of the same name in flight. With
        // savingFilename "a", a second save of "a" is dropped, while a save of "b" proceeds and
        // replaces savingFilename.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // Registered before the saver starts, so findCacheMap returns this map under the
            // filename while the save runs.
            registerCacheMap(filename, map);
            i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that.
            ContextCompat.startForegroundService(this, i);
        }
    }

    final void startLoading(String filename) {
        // Skipped when the same file is already loading. The load is asynchronous, and its result
        // arrives through AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);
            // A file that was waiting for a save to end no longer needs to wait once its load has
            // started here.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so empty names are ignored and a null map
     * removes the entry instead of being stored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name that was never registered, and before
     * anything has been registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            map = audioCacheMaps.get(filename);
        }
        return map;
    }

    /**
     * filename must not be null. Files already recorded as not found and the current file are
     * skipped, so a file is never merged into itself.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
            // The receiver reads this flag back from the loader's broadcasts and sends them to its
            // merge branch instead of the plain-load path.
            i.putExtra("com.mivorio.dev622020.app1024791.extra.MERGE_AND_DELETE", true);
            startService(i);
        }
    }

    private void saveCurrentCache() {
        // Registered here as well because startSaving skips its own registration when a save of
        // the same name is already in flight; the outgoing map must stay findable for
        // switchToCache to reuse later.
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * If no map is registered for the file, it starts with a new map and loads asynchronously;
     * the loaded data arrives later through LOADED. If a map is registered, it is reused with this
     * service's listeners attached. With merge set, the outgoing map's entries are merged into the
     * new or reused map.
     */
    private void switchToCache(String filename, boolean merge) {
        AudioCacheMap map = findCacheMap(filename);
        if (map == null) {
            // The outgoing map is held so its entries can be merged after cacheMap is replaced.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            // The constructor takes only the delete listener, so the status listener is attached
            // separately.
            cacheMap.statusListener = mapStatusListener;
            if (merge && gathered != null) {
                cacheMap.mergeFrom(gathered);
            }
            // Registered before loading, so when LOADED arrives switchToCache finds this map
            // instead of creating another one.
            registerCacheMap(filename, cacheMap);

            startLoading(filename);
        } else {
            // A registered map may still carry listeners from an earlier service instance or have
            // had them cleared by onDestroy, so both are rebound to this instance.
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;
            // Merging a map into itself is skipped.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after the map is in place; download tags and save requests that read it
        // afterwards then refer to the new map.
        currentFilename = filename;
    }

    /**
     * filename must not be null, and an empty name is ignored. Selecting the current file does
     * nothing. When a file is selected (say "a") and "b" is chosen, "a" is saved and "b" is
     * switched in without merging. When none is selected yet, the unnamed map's entries are merged
     * into "b". When there is no map, as after onDestroy, "b" is switched in with nothing to
     * merge.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrentCache();
                } else {
                    switchToCache(filename, true);
                    return;
                }
            }
            switchToCache(filename, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Equal timestamps count as saved, so a change stamped in the same millisecond as a save
        // is not reported as unsaved.
        return lastChangeTime > lastSaveTime;
    }

    private void markPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        // A url added twice stays once in the set, so one removal clears it.
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        // Null-safe for both a missing set and a null url.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    public final boolean download(String url) {
        // Plain download: no overwrite, no autoplay.
        return enqueueDownload(url, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each later call changes only the fields it sets and keeps the
        // rest from earlier notifications.
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A url already in flight returns true without a second request, so callers see success
        // for duplicates.
        if (isPending(url)) {
            return true;
        }
        // Without a map or with an empty url nothing is queued, and no status or broadcast is
        // produced.
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }

        // Unless overwrite is set, an item marked downloaded whose file is still on disk is
        // reported ready without any network use.
        if (!overwrite && cacheMap.isDownloaded(url)) {
            String path = cacheMap.getFilePath(url);
            // If the map marks the item downloaded but its file is gone, the method falls through
            // and downloads it again.
            if (new File(path).exists()) {
                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        // Checked after the cache lookup, so items already in the cache are served even while
        // offline.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // QUEUED is set only after the request is known to go ahead; cancelDownload reads this
        // status to decide whether to send a cancel.
        cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
        // The target directory is created before the downloader runs; mkdirs on an existing
        // directory simply returns false.
        new File(cacheMap.getDirectory()).mkdirs();
        String path = cacheMap.generateFilePath(url);
        cacheMap.setFilePath(url, path);
        Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH", cacheMap.getFilePath(url));
        i.putExtra("com.mivorio.dev622020.app1024791.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY", autoplay);
        // Tags the request with the file selected at this moment, so a later switch of file can be
        // detected in FileDownloaderReceiver.
        i.putExtra("com.mivorio.dev622020.app1024791.extra.AUDIO_CACHE_FILENAME", currentFilename);
        // Stamps the request with the time it was made; cancelDownload adds the same extra to its
        // cancel request.
        i.putExtra("com.mivorio.dev622020.app1024791.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            i.putExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        i.putExtra("com.mivorio.dev622020.app1024791.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Asks the downloader to refuse responses of type text/html.
        unacceptableMimeTypes.add("text/html");
        i.putStringArrayListExtra("com.mivorio.dev622020.app1024791.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // The foreground notification goes up only for a download that is handed on, so each
        // one counted in activeDownloads is lowered again by its receiver.
        NotificationCompat.Builder b = getNotificationBuilder();
        Notification n = b.setContentText("").build();
        // Posted before the downloader starts, so the foreground notification is up by the time
        // its first progress broadcast arrives.
        startForegroundNotification(n);
        startService(i);
        // Marked pending last; an early return above leaves the url unmarked, so a later call can
        // try again.
        markPending(url);
        return true;
    }

    public final void cancelDownload(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = cacheMap.getStatus(url);
        // Only a queued or running download is asked to stop; the status and counter are updated
        // when the downloader's CANCELLED broadcast arrives.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent i = new Intent("com.mivorio.dev622020.app1024791.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            i.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", url);
            i.putExtra("com.mivorio.dev622020.app1024791.extra.TIMESTAMP", System.currentTimeMillis());
            i.putExtra("com.mivorio.dev622020.app1024791.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(i);
        }
    }

    public final boolean deleteCache(final String url) {
        // Returns false with nothing changed for a missing map, an empty url, no network, or an
        // item not marked downloaded.
        if (cacheMap == null || url == null || url.length() <= 0 ||
                !NetworkChecker.isAvailable() || !cacheMap.isDownloaded(url)) {
            return false;
        }

        final String path = cacheMap.getFilePath(url);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            // An existing file is deleted asynchronously, and the status, pin and broadcasts
            // follow in the callback, after this method has already returned true.
            if (f.exists()) {
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            cacheMap.setPinned(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorWithMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleter.execute(path);
            } else {
                // A file already gone from disk is treated as deleted at once, with no DELETED
                // broadcast.
                cacheMap.setPinned(url, false);
                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
            }
        }
        // True also when the stored path is empty, even though nothing was changed in that case.
        return true;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        // "" when there is no map, as after onDestroy.
        return "";
    }

    public final String getCacheFilePath(String fileName) {
        // Joins the map's directory with the name; it does not check that the file exists.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // A placeholder item when no map exists, so callers get an item instead of null.
        return CacheItem.empty();
    }

    public final boolean hasCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    public void onDestroy() {
        // Receivers are unregistered first, so no helper broadcast can act on the map while it is
        // being detached below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveCurrentIfChanged keeps the final save from being dropped as
            // a duplicate of one still in flight.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap is still set, since startSaving needs the map; the saver's result no
        // longer reaches this instance because its receiver is already gone.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are cleared to keep it
            // from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this instance, through which clients call the
        // public methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    static int getMaxCacheSize() {
        // The same limit is passed to every map this service creates.
        return 1024;
    }

    /**
     * All of this service's own broadcasts carry the DEFAULT category and go out only within the
     * app through LocalBroadcastManager.
     */
    final void broadcastDownloaded(String URI, String filePath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.DOWNLOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", URI);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", url);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.LOADED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.CANCELLED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String URI, String filePath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.DELETED");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", URI);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Error without a message, sent when a load or save fails rather than a single url.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Error tied to a url, with a human-readable message for display.
     */
    final void broadcastErrorWithMessage(String url, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev622020.app1024791.extra.FILE", url);
        broadcastManager.sendBroadcast(i);
    }

    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Records that a cache file has been merged away or could not be found; once the flag is set,
     * mergeAndDelete skips that filename.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, but later reads through the same
                    // SharedPreferences see the value at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for null or empty names and for names never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Handles loader results in two ways: plain loads of the current file switch its map in, and
     * merge-and-delete loads fold the current map into another file's map and then remove that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergedAndDeleted = false;
                        // The current file is excluded, so its own data is never merged into
                        // itself and then deleted.
                        if (file != null && file.length() > 0 && !file.equals(currentFilename)) {
                            // The map registered under the merged file's name, which the load is
                            // expected to have filled; if none is found, nothing is merged and no
                            // broadcast is sent.
                            AudioCacheMap map = findCacheMap(file);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = mapStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // The current map's entries go into the loaded map, which then
                                    // replaces the current map below.
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFilename, cacheMap); // merged cache is now current
                                // Resolved in the app's private files directory, where
                                // getFileStreamPath looks; only an existing file is handed to the
                                // deleter, and the callback ignores the outcome.
                                final File f = getFileStreamPath(file);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Delete the file
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    fileDeleter.execute(path); // Path string is not empty
                                }
                                // Marked not found so later mergeAndDelete calls skip this file
                                // instead of loading it again.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        // Dropped from the registry so findCacheMap no longer
                                        // returns the map under the merged file's name; the same
                                        // map stays registered under currentFilename.
                                        audioCacheMaps.remove(file);
                                    }
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Stamping a change makes hasUnsavedChanges true, so the merged data
                            // is written under currentFilename at the next conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A plain load is applied only when its file is still current, so a load
                        // of a file the user has since left is ignored and loadingFilename stays
                        // set.
                        if (file.equals(currentFilename)) {
                            // switchToCache finds the map registered under the file, rebinds this
                            // service's listeners and merges the current map into it when the two
                            // differ.
                            switchToCache(file, true); // this loads into currentFilename
                            if (file.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            // Cleared last so the same file can be loaded again once this result
                            // has been applied.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
                // Results for a file other than the one in flight are ignored.
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is marked so mergeAndDelete does not request it
                    // again.
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete is ignored: the current map is untouched and the
                // source file is not marked.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for a cache file that
     * was not current when the download finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1024791.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater has recorded the download in the cache map.
                String key = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Extra is path of file to which it was downloaded.
                    String path = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The PendingIntent is fired only when the broadcast asks for autoplay; a
                        // cancelled PendingIntent is skipped silently.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Downloads handed to the updater while still pending release their foreground
                    // slot here, since FileDownloaderReceiver did not count them down.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads counted, the first release leaves 1 and
                        // keeps the notification; the second reaches 0, saves if changed and
                        // removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download already released by FileDownloaderReceiver is only announced
                        // again here.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results release a pending url the same way SAVED does, but
                // broadcast nothing.
                String key = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.mivorio.dev622020.app1024791.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results; each branch acts only on the file whose save is in flight, then
     * clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1024791.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, so a status change stamped before this
                    // moment counts as saved: a change at 100 followed by SAVED at 150 leaves
                    // hasUnsavedChanges false.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.SAVED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("com.mivorio.dev622020.app1024791.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);

                    savingFilename = "";
                    // A queued load starts only after the save ends, so a file is not read while a
                    // save is still running.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Cancel and error outcomes also release the save slot and start any queued
                    // load; only the announcement differs.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader broadcasts onto the current map's item statuses, the foreground
     * notification and the pending counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The file that was current when the download was requested, as tagged by
            // enqueueDownload or cancelDownload.
            String file = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.AUDIO_CACHE_FILENAME");
            // When no file has been selected, a download tagged with "" also counts as current.
            boolean isCurrentCache = file != null && file.equals(currentFilename);
            if ("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // A status update applies only when the download was tagged with the current
                    // file or its url already has an item in the current map.
                    if (isCurrentCache || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH");
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Marked here as well, so a download that starts reporting is treated as
                        // in flight and enqueueDownload returns early for it.
                        markPending(url);
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", url);
                        i.putExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Neither current nor known to the current map: nothing is recorded in this
                    // map, and the block below hands the result to the updater.
                    if (!isCurrentCache && !cacheMap.hasItem(url)) {
                    } else {
                        String path = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH");
                        // Pinned as it completes; deleteCache removes the pin again.
                        cacheMap.setPinned(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the url is removed from pendingUrls, since isPending would
                        // return false afterwards; a download tagged with the current file counts
                        // as pending even when the set no longer holds it.
                        boolean pending = isCurrentCache || isPending(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Only pending downloads lower the counter, since only those raised it in
                        // enqueueDownload.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads that belong to another cache file are recorded by the updater.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH");
                        // The file tag, the url and the downloaded file's path must all be present
                        // before the updater is asked to record the download.
                        if (file != null && !file.isEmpty()) {  // File name passed to the original Intent
                            if (url != null && !url.isEmpty()) {    // Key into the cache map
                                if (path != null && !path.isEmpty()) {  // Path of the downloaded file
                                    Intent updaterIntent = new Intent("com.mivorio.dev622020.app1024791.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every extra of the downloader's broadcast,
                                        // including autoplay and the PendingIntent, before the
                                        // fields the updater reads are set explicitly.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.mivorio.dev622020.app1024791.extra.AUDIO_CACHE_FILENAME", file);
                                    updaterIntent.putExtra("com.mivorio.dev622020.app1024791.extra.KEY", url);
                                    updaterIntent.putExtra("com.mivorio.dev622020.app1024791.extra.PATH", path);
                                    // Started as a foreground service; its SAVED, CANCELLED or
                                    // ERROR broadcast arrives in AudioCacheUpdaterReceiver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(url)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev622020.app1024791.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev622020.app1024791.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            // The display name is the text after the last '/', or after the last
                            // '\\' when there is no '/': "/music/a/track.mp3" shows "track.mp3",
                            // and a path with neither is shown whole.
                            int separator = path.lastIndexOf('/');
                            if (separator < 0) {
                                separator = path.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                name = path.substring(separator + 1);
                            } else {
                                name = path;
                            }
                        }
                        NotificationCompat.Builder b = getNotificationBuilder();
                        // The shared builder keeps the last name and progress, and is posted under
                        // the foreground notification's id so the same notification updates in
                        // place.
                        Notification n = b.setContentText(name)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(url)) {
                        // CANCELLED is stored on the item, and a pending download gives back its
                        // foreground slot.
                        cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        boolean pending = isCurrentCache || isPending(url);
                        if (pending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev622020.app1024791.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(url)) {
                        cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                        // The downloader's message is passed on when present; without one, the
                        // error is sent without naming the url.
                        String messageText = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE");
                        if (messageText != null && messageText.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev622020.app1024791.AudioCache.broadcast.ERROR");
                            i.addCategory("android.intent.category.DEFAULT");
                            i.putExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE", messageText);
                            i.putExtra("com.mivorio.dev622020.app1024791.extra.FILE", url);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        // Released the same way as cancellations, so a failed download still lets
                        // the foreground state end once the count reaches 0.
                        boolean pending = isCurrentCache || isPending(url);
                        if (pending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
