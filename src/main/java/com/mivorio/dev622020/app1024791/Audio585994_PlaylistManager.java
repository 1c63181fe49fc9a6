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

/**
 * Listens for playlist intents and handles the loading, expanding and saving of them.
 * Expanding is done by handing the track resources to a {@code Playlist.PlaylistExpander}.
 */
public class Audio585994_PlaylistManager extends IntentService {
	// The currently loaded/expanded playlist
	private static Playlist currentPlaylist;

	// Instances of these classes are used to perform the playlist load/save and expand
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	// Use to broadcast messages about the currently executing intent
	private LocalBroadcastManager broadcaster;

	// The current status of execution
	private volatile PlaylistStatus status;

	// Set to true if the task is cancelled
	private volatile boolean cancelled;

	public Audio585994_PlaylistManager() {
		super("Audio585994_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * @return the common prefix shared by intent actions 
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.";
	}

	/**
	 * Updates the locally held playlist.
	 *
	 * @param playlist the playlist to remember
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Returns the locally held playlist.
	 *
	 * @return the currently loaded/expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * When created, ask for a {@code LocalBroadcastManager}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// get the broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On destruction, cancel any running load or expand task
	 */
	@Override
	public void onDestroy() {
		// A store that is saving is not cancelled during a save, so a write in progress is allowed
		// to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isExpanding()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Look for a cancel intent
	 *
	 * @param intent intent to handle
	 * @param flags any flags
	 * @param startId the id of the initiating process
	 * @return the result of the superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is checked here, on the main thread, because onHandleIntent runs intents one
			// at a time on a worker thread and would only reach it after the current task ended.
			if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.CANCEL".equals(action)) {
				// This flag is never cleared in this class, so once cancelled, this service
				// instance reports later LOAD and EXPAND intents as cancelled.
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle the intent (multiple calls may occur).
	 * Intents can include:
	 * - LOAD - populates the currentPlaylist variable
	 * - EXPAND - maps the currentPlaylist vars into media urls/descriptions/artists,
	 * and optionally saves the playlist afterwards
	 * - SAVE - saves the last-loaded or last-expanded playlist
	 *
	 * @param intent the intent to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// if this is a request for loading a playlist...
			if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is missing; createLoadIntent passes 0, which
				// turns off the age check.
				final long maxAge = intent.getLongExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // 24 hrs
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Loading runs synchronously on the worker thread. The cancel check after it
				// catches a CANCEL that arrived while it ran.
				playlist = loadPlaylist(filename, maxAge);
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// just in case the task was cancelled while the loading was occurring,
					// bail out now
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result covers stale, missing, failed and cancelled-store loads. The
				// NOT_LOADED broadcast carries the status set by loadPlaylist so receivers can
				// tell these apart.
				if (playlist != null) {
					// the playlist is loaded, notify listeners by broadcasting
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
				}
				return;
			}
			// if this is a request for expanding a playlist...
			if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null, playlist = currentPlaylist;
				String filename = null;
				boolean save = false;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				final int filesResId = intent.getIntExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, but savePlaylist rejects it later and
				// broadcasts an error.
				save = !"".equals(filename);
				save = save && intent.getBooleanExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// Each resource id defaults to 0 when absent; getStringArray would
							// then throw Resources.NotFoundException.
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.attributes = playlist.attributes;
							expander.source = playlist.source;
							expander.metadata = playlist.metadata;
							expander.settings = playlist.settings;
							// build is called straight after expand, so expansion is taken to
							// finish on this thread.
							expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					// just in case the task was cancelled while the expanding was occurring,
					// bail out now
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					// set the playlist as the currently loaded/expanded playlist so it can
					// be used from anywhere in this class
					setStatus(PlaylistStatus.EXPANDED);
					// Notify the rest of the application that this playlist has been expanded
					AudioService.onPlaylistExpanded(expanded);
					// Broadcast to anyone listening
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(i);
					}
					// The save runs only after the EXPANDED broadcast and does not change that
					// outcome; a failed save sends its own error broadcast.
					if (save)
						savePlaylist(expanded, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// if this is a request to save the current playlist...
			if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME"));
				return;
			}
			// cancel requests are handled in onStartCommand
			if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Load the playlist in the foreground and return it when done.
	 *
	 * @param filename the file to load
	 * @param maxAgeMillis the max age of the file in milliseconds
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// in the current thread, create a playlist store and load the file
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				boolean isFresh = true;
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()){
					// A negative age means the file's timestamp is in the future; like an over-age
					// file, it counts as stale when a max age is set.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// the file is loaded but it is too old
						isFresh = false;
					}
					if (isFresh) {
						playlist = loader.createPlaylist(this);
						// FRESH is set only after the playlist has been created. A stale file sets
						// STALE and returns null.
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
				// A missing file is not logged, unlike other IO errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Synchronously save the playlist to the given filename
	 *
	 * @param playlist the playlist to save
	 * @param filename the filename to save it as
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Each save replaces the loader, so a later onDestroy or CANCEL acts on this store.
		this.loader = new Playlist.PlaylistStore(playlist);
		if(loader == null){
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Save the status to shared prefs
	 *
	 * @param key the key name to associate with the value
	 * @param value the value to store
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp =
				getSharedPreferences("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		if (sp != null) {
			ed = sp.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit writes synchronously, so a status read right after from another component
				// sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Retrieve the status from shared prefs
	 *
	 * @return the status or {@code PlaylistStatus#UNKNOWN} if the key is not found
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
				cw.getSharedPreferences("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Create a load intent ready for launching
	 *
	 * @param context context to use
	 * @param filename file to load
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.LOAD", null, context, Audio585994_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 = accept the stored file regardless of age
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read as set just before this call, so the ERROR broadcast reports the state
		// that caused it.
		i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);
	}
}
