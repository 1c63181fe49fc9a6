/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time. Each outcome is reported twice: as a local broadcast, and as a status name committed
 * to private shared preferences that readStatus and the is… helpers read back without a service
 * instance. A load reads a stored playlist through a PlaylistStore, checks its age, and on success
 * makes it the process-wide current playlist. An expand takes that current playlist, feeds four
 * string-array resources through a PlaylistExpander, and makes the result current, saving it if
 * asked; a save writes the current playlist to a named file. Cancel intents are handled in
 * onStartCommand on the main thread, so they can reach the store and expander the worker is using;
 * that cross-thread access is why those fields are volatile.
 */
package com.mivorio.dev622020.app1024791;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// This is an Intent service that loads, expands and saves playlists.
// In order to communicate its status, it sets flags in shared preferences.
public class Audio586004_PlaylistManager extends IntentService
{   private static      Playlist       currentPlaylist;                     // Current playlist

    /**
     * loadPlaylist and savePlaylist each replace this with a new store, so onDestroy uses the
     * status to tell whether the live store is loading or saving.
     */
    private volatile Playlist.PlaylistStore       store;                // Playlist store
    /**
     * A new expander is created for each expand job; it is kept in a field so a cancel on the main
     * thread can reach the one in use.
     */
    private volatile Playlist.PlaylistExpander    expander;             // Playlist expander
    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast method can
     * use it.
     */
    private          LocalBroadcastManager broadcaster;          // Local broadcast manager

    /**
     * The last value given to setStatus, kept in memory so onDestroy and the broadcasts can read
     * it without going to preferences.
     */
    private volatile PlaylistStatus      status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; nothing in this class clears it, so it stays set for the rest of
     * this service instance's life.
     */
    private volatile boolean             cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio586004_PlaylistManager()
    {   super("Audio586004_PlaylistManager");
    }

    /**
     * The field is static, so the playlist outlives this service instance and is shared across the
     * process; broadcastLoaded and broadcastExpanded also replace it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {   currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {   return currentPlaylist;
    }

    @Override
    public void onCreate()
    {   super.onCreate();

        // Broadcast intents only in the current app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {   // Cancel any loading that is still taking place, unless we are saving.
        // A store that is running or pending may be either loading or saving, because savePlaylist
        // reuses the same field; the status tells which.
        if (this.status != PlaylistStatus.SAVING)
            if (this.store != null)
                if (this.store.isRunning() || this.store.isPending())
                    this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;

        // Cancel any expanding that is still taking place.
        if (this.expander != null)
            if (this.expander.isRunning() || this.expander.isPending())
                this.expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {   // If cancelled, stop everything.
        // This runs on the main thread before the intent is queued, so a cancel reaches a job the
        // worker is still running instead of waiting behind it in the queue.
        if (intent != null)
            if (Audio586004_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
            {   this.cancelled = true;
                if (this.store != null)
                    this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // store or expander still running.
                this.stopSelf();
            }

        // The cancel intent is still queued; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Runs on a worker thread.
    @Override
    protected void onHandleIntent(Intent intent)
    {   String       filename;
        String       playlistID;
        int          filesResID;
        int          titlesResID;
        int          descriptionsResID;
        int          trackTypesResID;
        long         maxAgeMillis;
        boolean      saveAfter;

        String[]     files;
        String[]     titles;
        String[]     descriptions;
        String[]     types;

        // A null intent does nothing, and the persisted status is left as it was.
        if (intent != null)
        {   String action = intent.getAction();

            // Load playlist. Check to make sure we were not cancelled, and that we really have a playlist to load.
            if (ACTION_LOAD.equals(action))
            {   this.setStatus(PlaylistStatus.LOADING);
                filename     = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86400000 ms, i.e. 24 × 60 × 60 × 1000, or
                // 24 hours; a value of 0 or less turns the age check off in loadPlaylist.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if ((filename != null) && !"".equals(filename))
                {   Playlist playlist = this.loadPlaylist(filename, maxAgeMillis); // Blocks until loading is done.

                    // If loading or expanding was cancelled, broadcast an error.
                    // If we loaded a playlist, broadcast its ID; otherwise broadcast that no playlist was loaded.
                    if (this.cancelled || ((this.store != null) && this.store.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
                    {   this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation is tested before the result, so a playlist that finished
                        // loading just as a cancel arrived is reported as cancelled and is not
                        // made current.
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {   this.broadcastLoaded(playlist, filename);
                    }
                    else // No playlist and not cancelled, e.g. stale or not found.
                    {   Intent broadcast = new Intent();
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING;
                        // it stays LOADING if the store reported failure without throwing.
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                }
                else // Filename was blank or null.
                {   this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            // Expand the already-loaded playlist. Here too, make sure we were not cancelled, and that we really have a playlist to expand.
            else if (ACTION_EXPAND.equals(action))
            {   this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding works only on a playlist already made current by a load, an earlier
                // expand or setCurrentPlaylist; without one the error broadcast carries neither
                // filename nor ID.
                Playlist playlist = Audio586004_PlaylistManager.getCurrentPlaylist();
                Playlist expanded = null;
                if (playlist != null)
                {   playlistID   = playlist.id;
                    // All four IDs must name string-array resources: getStringArray throws
                    // Resources.NotFoundException for an ID that doesn't exist, such as the
                    // default 0, and nothing here catches it.
                    filesResID         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A missing filename extra gives null, which the blank test below does not
                    // reject, so saveAfter can be true; savePlaylist then reports ERROR_SAVING for
                    // the null name.
                    filename           = intent.getStringExtra(EXTRA_FILENAME);

                    // Save expanded playlists only if asked for.
                    saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled before any expander exists: report it with the playlist ID and
                    // stop without reading resources.
                    if (this.cancelled)
                    {   this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {   Resources res = this.getResources();
                        if (res != null)
                        {   this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null)
                            {   files        = res.getStringArray(filesResID);
                                titles       = res.getStringArray(titlesResID);
                                descriptions = res.getStringArray(descriptionsResID);
                                types        = res.getStringArray(trackTypesResID);

                                this.expander.artist   = playlist.artist;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.album    = playlist.album;
                                this.expander.genre    = playlist.genre;

                                // The end result is an expanded playlist.
                                expanded = this.expander.expand(files, titles, descriptions, types).build();
                            }
                            else
                                expanded = null;
                        }
                        else
                            expanded = null;
                    }
                }
                else
                {   this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // If the expander was cancelled, report it.
                if ((this.expander != null) && this.expander.isCancelled())
                {   this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistID);
                }
                else if (expanded != null)
                {   this.setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, and broadcastExpanded makes the expanded
                    // playlist current; savePlaylist takes it directly. When saving follows, the
                    // persisted status moves on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    AudioService.onPlaylistExpanded(expanded);

                    // Broadcast the expanded playlist.
                    this.broadcastExpanded(expanded);

                    // Save if required. This blocks until the operation is complete.
                    if (saveAfter)
                        this.savePlaylist(expanded, filename);
                }
                else // Error
                {   this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when getResources returned null, so nothing was expanded.
                    this.broadcastError(null, playlistID);
                }
            }
            // Save the current playlist.
            else if (ACTION_SAVE.equals(action))
            {   this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself; a null current playlist or a null or
                // blank filename ends as ERROR_SAVING.
                this.savePlaylist(Audio586004_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) // Cancelling is handled in onStartCommand().
            {
            }
        }
    }

    // Read the playlist from local storage.
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {   Playlist     playlist = null;
        // Returns a playlist only when the status ends as FRESH; otherwise it returns null with
        // the status at STALE, NOT_FOUND or ERROR_LOADING, or unchanged after a cancel or a
        // failure reported without an exception. Unlike savePlaylist, it leaves broadcasting to
        // the caller.
        long         nowMillis;
        long         ageMillis;

        // A fresh store per load keeps an earlier store's cancelled state and timestamp from
        // affecting this load, and lets a cancel reach this one.
        this.store = new Playlist.PlaylistStore();
        if (this.store != null)
            try
            {   nowMillis = System.currentTimeMillis();

                // Synchronous load.
                this.store.load(this, filename);

                // Use the playlist only if loading was neither cancelled nor failed, and it is not older than the maximum age.
                if (!this.store.isCancelled() && !this.store.hasFailed())
                {   ageMillis = nowMillis - this.store.timestamp;
                    // The current time is read before the load, so time spent loading does not
                    // count toward the age. Example: with a limit of 86400000 and a playlist saved
                    // 90000000 ms earlier, the age 90000000 exceeds the limit, giving STALE. A
                    // timestamp later than now gives a negative age, which is also STALE unless
                    // the limit is 0 or less.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
                    {   playlist = this.store.createPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, inside the load, before the caller checks for
                        // a cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        this.setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException fnfe)
            {   this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {   ioe.printStackTrace();
                // FileNotFoundException extends IOException, so its catch must stay first;
                // otherwise a missing file would be reported as ERROR_LOADING instead of
                // NOT_FOUND.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Validates, wraps the playlist in a new store, saves synchronously, then sends its own saved
     * or error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {   if ((playlist == null) || (filename == null) || "".equals(filename))
        {   this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the store while the status is SAVING stops onDestroy from cancelling this
        // save.
        this.store = new Playlist.PlaylistStore(playlist);
        if (this.store != null)
            try
            {   this.store.save(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                // Broadcast saved so that the UI can update any indicators it might have.
                this.broadcastSaved(filename);
            }
            catch (IOException ioe)
            {   ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
    }

    // Set the status and persist it.
    private void setStatus(PlaylistStatus status)
    {   this.status = status;
        // Every job writes under the single key STATUS, so the persisted value is whatever the
        // most recent step set.
        this.persistStatus("STATUS", status);
    }

    // Persist a status under the given key.
    private void persistStatus(String key, PlaylistStatus status)
    {   SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev622020.app1024791.Audio586004.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {   SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {   editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the job moves on.
                editor.commit();
            }
        }
    }

    // Read the persisted status.
    static PlaylistStatus readStatus(ContextWrapper context)
    {   PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match persistStatus. With no STATUS key the result is UNKNOWN; a
        // stored string that is not a constant name makes valueOf throw IllegalArgumentException.
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev622020.app1024791.Audio586004.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {   return Audio586004_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the instance field, so callers need no
     * reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {   PlaylistStatus status = Audio586004_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {   PlaylistStatus status = Audio586004_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns the age check off, so a playlist from this intent loads as FRESH
     * however old its file is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {   Intent intent = new Intent(Audio586004_PlaylistManager.ACTION_LOAD, null, context, Audio586004_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age.

        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename)
    {   if (playlist != null)
        {   Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so a receiver that calls
            // getCurrentPlaylist finds the playlist named by the ID extra.
            Audio586004_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist)
    {   if (playlist != null)
        {   Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the one it was built from as the current playlist.
            Audio586004_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {   Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra tells receivers which failure occurred; the filename and ID extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {   Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * A static method, so the static action constants below can be built from it while the class
     * initialises.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev622020.app1024791.Audio586004.PlaylistManager.";
    }

    // Actions handled by this service, and the broadcasts it sends.
    private static final String ACTION_LOAD                   = Audio586004_PlaylistManager.getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND                 = Audio586004_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE                   = Audio586004_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL                 = Audio586004_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * The broadcasts this service sends, as opposed to the actions it accepts above.
     */
    private static final String PLAYLIST_LOADED               = Audio586004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED           = Audio586004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED             = Audio586004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED                = Audio586004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR                         = Audio586004_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    // Parameters
    static final String EXTRA_FILENAME                 = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS                   = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.STATUS";
    /**
     * IDs of the string-array resources read during expansion.
     */
    static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
