/*
 * Runs playlist work as a queued background service: it loads a stored playlist, expands the
 * current one from resource string arrays, or saves it. Each outcome is reported through a local
 * broadcast and a status saved in shared preferences. onHandleIntent picks a branch by intent
 * action: LOAD goes through a PlaylistStore and an age check, EXPAND builds a new playlist through
 * a PlaylistExpander seeded from the current playlist, and SAVE writes the current playlist
 * through a new store. A loaded or expanded playlist goes into a static field that other classes
 * read through the static accessors, and the static readStatus helpers let callers poll progress.
 * Cancellation arrives in onStartCommand on the main thread, which flags the volatile store,
 * expander and cancelled fields that the worker checks after each long step.
 */
package com.mivorio.dev622020.app1024791;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues intents and runs them one at a time on its worker thread, so LOAD, EXPAND
 * and SAVE never overlap; only ACTION_CANCEL is also acted on at once in onStartCommand.
 */
public class Audio586007_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD action
    private static final String ACTION_PREFIX = "com.mivorio.dev622020.app1024791.Audio586007.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Handled in onStartCommand before it is queued, so it takes effect while another intent is
     * still running; the queued copy later reaches onHandleIntent and does nothing there.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Actions broadcast by the PlaylistManager
    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS, so receivers can tell a missing file, a stale playlist or a read error
     * apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name, plus the filename or playlist id when the caller supplied one.
     */
    public static final String BROADCAST_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the audio part id
    private static final String EXTRA_PREFIX = "com.mivorio.dev622020.app1024791.PlaylistManager.";

    // Parameters that can be sent with some actions of the PlaylistManager
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, before any intent is handled, so every send method can rely on it being
     * present.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Playlist shared with other classes through the static accessors
    private static Playlist currentPlaylist;

    // Current status of the PlaylistManager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load, save and expand, and read from the main thread in onDestroy and
     * onStartCommand, hence volatile so those reads see the worker's latest object.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    // Track when the service has been cancelled while it is running.
    private volatile boolean cancelled;

    /**
     * The name is given to IntentService for its worker thread.
     */
    public Audio586007_PlaylistManager() {
        super("Audio586007_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A store is marked cancelled only when no save is under way, so a write in progress is
        // left to finish; an expander that is still working is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread, so this can flag work that onHandleIntent is
            // running at the same moment on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // The store is marked as cancelled regardless of whether it is saving.
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86,400,000 ms, which is 24 hours; createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null filename sends an ERROR broadcast with no filename extra, because
                // sendErrorBroadcast skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Loading was cancelled by the service, the store or the expander.
                if (cancelled || ((store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled()))) {
                    // This check comes before the null test because a cancelled load also returns
                    // null; in the other order a cancel would be reported as NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The local copy reads the static field once, so this run keeps working on the
                // same playlist even if setCurrentPlaylist is called during it.
                Playlist currentPlaylist = Audio586007_PlaylistManager.currentPlaylist;
                String playlistId;

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                playlistId = currentPlaylist.id;

                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A non-empty filename together with the flag asks for a save after expanding; a
                // null filename also passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only a cancel that arrives before the build is caught here; one that arrives
                // during the build is seen through expander.isCancelled below.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // from onStartCommand or onDestroy can reach it mid-build.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] filesArray =
                                        resources.getStringArray(filesResId);
                                String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);

                                // The new playlist takes its artist, image, album and description
                                // from the current playlist; only the track data comes from the
                                // resource arrays.
                                expander.artist = currentPlaylist.artist;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expander.description = currentPlaylist.description;

                                playlist = expander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                }

                // expand and build can return after a cancel, so the result is not trusted until
                // the expander's cancelled state has been checked.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, on this worker thread, and the EXPANDED
                    // broadcast follows.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING, so the final status is no longer EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING for this filename.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns null with a status explaining why (cancel, read failure, missing file, IOException
     * or stale data), or the playlist with status FRESH. Example: with a maxAge of 86,400,000, a
     * time of 1,000,000 and a timestamp of 900,000, the age is 100,000 and the playlist is fresh;
     * a timestamp of 1,200,000 gives an age of -200,000 and counts as stale. A maxAge of 0 or less
     * skips the age test.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // Cancellation leaves the status as it stands for the caller's cancel check; a
                // failure sets ERROR_LOADING for the NOT_LOADED broadcast.
                if (store != null && (store.isCancelled() || store.hasFailed())) {
                    playlist = null;
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long playlistAge = currentTime - store.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told on this worker thread before the result returns to
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING, as does an IOException; only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new store replaces the field, so a cancel arriving during the write reaches this
            // store.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Keeps the field used in broadcasts and the preference read by readStatus in step; every
     * status change in this class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference("STATUS", status);
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev622020.app1024791.Audio586007.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written. The stored value persists after the service
     * stops, so this reports the last status written rather than live activity.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev622020.app1024791.Audio586007.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }

        return playlistStatus;
    }

    /**
     * Like the two helpers below, this compares only the last status written, so a run that ended
     * in SAVED, EXPANDED or an error counts as idle.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 makes loadPlaylist accept a stored playlist of any age, rather than using
     * the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio586007_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is read when the broadcast is built, so callers must call setStatus before this;
     * each caller here does.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Exposes the shared prefix of every action and broadcast name declared here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
