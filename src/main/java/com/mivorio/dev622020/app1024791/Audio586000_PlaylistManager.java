/*
 * An IntentService that loads a playlist from a stored file, expands the current playlist from
 * four string-array resources, and saves a playlist to a file, handling one queued intent at a
 * time on its worker thread. Each step records a PlaylistStatus in a private SharedPreferences
 * file, which other components poll through readStatus and the is... helpers, and reports its
 * outcome as a local broadcast. Loads and expansions put their result in the static
 * currentPlaylist, and expand and save read it from there, so a load or setCurrentPlaylist has to
 * come before them or they end in ERROR_EXPANDING or ERROR_SAVING. A cancel intent is handled on
 * the main thread in onStartCommand, which marks the in-flight store and expander as cancelled so
 * the worker's checks see it.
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

public class Audio586000_PlaylistManager extends IntentService {

	/**
	 * Also names the SharedPreferences file that holds the status, and getActionPrefix returns it
	 * with a trailing dot.
	 */
	private static final String ACTION_PREFIX 			= "com.mivorio.dev622020.app1024791.Audio586000.PlaylistManager";

	private static final String ACTION_LOAD				= ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND			= ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE				= ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL			= ACTION_PREFIX + ".action.CANCEL";

	/**
	 * Intent extras use this prefix, not ACTION_PREFIX.
	 */
	private static final String KEY_PREFIX 				= "com.mivorio.dev622020.app1024791.PlaylistManager";
	private static final String KEY_STATUS				= "STATUS";
	private static final String FILENAME_EXTRA			= KEY_PREFIX + ".extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA	= KEY_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA			= KEY_PREFIX + ".extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA		= KEY_PREFIX + ".extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA		= KEY_PREFIX + ".extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA		= KEY_PREFIX + ".extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA		= KEY_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA		= KEY_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA		= KEY_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_PLAYLIST_LOADED		= ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED		= ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED		= ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR					= ACTION_PREFIX + ".broadcast.ERROR";

	/**
	 * Marked volatile because the worker thread writes these fields while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, but stopSelf follows, so it lasts for this
	 * service instance only.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcast;

	public Audio586000_PlaylistManager() {
		super(Audio586000_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Static so the playlist outlives the service instance, which is destroyed once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio586000_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }  
	
	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; only load work that is pending or running is
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so a cancel reaches work the worker is
			// already doing; the cancel intent is still queued by super and does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;	
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();	
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String filename;
			String playlistId;
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(FILENAME_EXTRA);

				// The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. createLoadIntent
				// always sends 0, which turns the age check off in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
				// Checked after the load returns, so a cancel that arrives during the load reports
				// CANCELLED_LOADING even when a playlist was built.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// that call getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						localBroadcast.sendBroadcast(broadcast);
					}
				}
				else {
					// The status carried here gives the reason, for example STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME_EXTRA, filename);
					localBroadcast.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist current = currentPlaylist;

				boolean saveAfterExpanding = false;
				
				if (current != null) {
					playlistId = current.id;
					
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					
					// The four ids name string arrays that are passed to expand in the order
					// files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					
					filename = intent.getStringExtra(FILENAME_EXTRA);
										
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
						saveAfterExpanding = true;
					}
					
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					}
					else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes only the id and name, so the title, subtitle,
							// description and image URL are copied next to carry them into the
							// built playlist.
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.title = current.title;
								playlistExpander.subtitle = current.subtitle;
								playlistExpander.description = current.description;
								playlistExpander.imageUrl = current.imageUrl;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// If the expander was cancelled while it ran, the playlist is thrown away even
				// though it was built.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told about the playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						localBroadcast.sendBroadcast(broadcast);
					}
										
					// The save runs in the same intent, so the stored status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {						
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
			}
			else if (ACTION_SAVE.equals(action)) {	
				// savePlaylist sets SAVING again, but only when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}
	
	/**
	 * Returns a playlist only when the store loads and is fresh, and sets the status to FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING; after a cancel it returns null and leaves the status at
	 * LOADING. A new store is created for each load so that a cancel reaches the current one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the time spent reading the file is not
				// counted in the age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
	
				if (playlistStore.isCancelled()) {
					// Cancelled.
					return playlist;
				}
				
				else if (playlistStore.hasFailed()) {
					// Error loading the playlist store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				else {
					// Example: with maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms old,
					// the store is stale. A timestamp in the future gives a negative age and is
					// stale too; a max age of zero or less skips the check.
					final long ageMillisecs = currentTimeMillisecs - playlistStore.timestamp;
					if ((maxAgeMilliSecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMilliSecs))) {
						// Playlist store is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Build nested playlist tree.
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Playlist store file not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				// Error loading the playlist store.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
								
	/**
	 * On success the status becomes SAVED and a saved broadcast is sent. A null playlist, a null
	 * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast that
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a cancel intent can reach it, while onDestroy skips it
			// during SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * Every change is written with commit, which blocks until it is stored, so readStatus in
	 * another component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}	
		}
	}
	
	/**
	 * Reads the same private preferences file that saveStatus writes, and returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));	
		}
 		
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 makes these loads accept a store of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio586000_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
		
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, filename);
		localBroadcast.sendBroadcast(broadcast);
	}
	
	/**
	 * The status name is always sent; the filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcast.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

}
