/*
 * Drives one MediaPlayer through the items of a Playlist as a started and bound service. Commands
 * arrive as intents in onStartCommand; a PLAY that names a playlist id takes the static
 * loadedPlaylist when the ids match, or else fires the caller's load intent and waits until a
 * manager calls onPlaylistLoaded. Each play builds a fresh player, prepares it asynchronously and
 * starts it in onPrepared, while completion and errors feed back into advancing or stopping. Every
 * state change is copied into the playlist and broadcast locally.
 */
package com.mivorio.dev622020.app1024791;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer and reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared; the names go into STATE_CHANGED broadcasts.
     */
    public enum PlaybackState { Preparing, Playing, Stopped, Paused }

    private static final String ACTION = "com.mivorio.dev622020.app1024791.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev622020.app1024791.broadcast.";
    private static final String EXTRA = "com.mivorio.dev622020.app1024791.extra.";

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static AudioService instance;
    /** The last playlist a manager loaded, for a PLAY intent that names its id. */
    private static Playlist loadedPlaylist;

    /** Errors in a row; the screen resets it when it hands over a playlist. */
    public int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; guards the player calls that need a
     * prepared MediaPlayer, such as getDuration and seekTo.
     */
    private boolean prepared;
    private boolean playFromCache;
    private AudioItem currentItem;
    /**
     * Id and track index of a PLAY that waits for its playlist; onPlaylistLoaded clears the id
     * once it matches.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * A manager loaded a playlist: a PLAY intent that waits for that playlist plays it now.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        AudioService service = instance;
        // With no running service or no PLAY waiting for this id, the playlist is only remembered
        // for a later PLAY.
        if (service != null && playlist != null && playlist.id != null
                && playlist.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.setPlaylist(playlist);
            service.play(service.pendingIndex);
        }
    }

    /**
     * A manager expanded the given playlist anew, so a loaded copy of it is out of date.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Forgetting the copy makes the next PLAY for this id go through the load intent again
        // instead of reusing old items.
        if (playlist != null && loaded != null && loaded.id != null && loaded.id.equals(playlist.id))
            loadedPlaylist = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The static reference is cleared only while it still points here, so a newer instance
        // stays reachable.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra the first item, index 0, is played.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Only an id different from the current playlist's triggers the lookup; the same id
            // keeps the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                if (loadedPlaylist != null && playlistId.equals(loadedPlaylist.id)) {
                    setPlaylist(loadedPlaylist);
                } else {
                    //have the manager load the saved playlist; onPlaylistLoaded plays it
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                    try {
                        // Without a load intent the request just waits until some manager loads
                        // that id.
                        if (load != null)
                            load.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.getMessage());
                    }
                    // Returns before playing; onPlaylistLoaded later plays pendingIndex.
                    return START_NOT_STICKY;
                }
            }
            // Resumes only when paused on the same index, keeping the position; any other index or
            // state starts a fresh player.
            if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // A negative index means the playlist has nowhere to go, and the current track
                // keeps playing.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index >= 0)
                    play(index);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index >= 0)
                    play(index);
            }
        }
        return START_NOT_STICKY;
    }

    //region actions
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
    //endregion

    //region playback
    private void play(int index) {
        // When there is no playlist or getItem gives null, playback stops instead of failing.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is built, so one MediaPlayer exists at a
        // time; releasePlayer also clears prepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing and the track broadcasts go out before the data source is set, so a setup
        // failure is still followed by Stopped and ERROR.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is relative to the playlist's folder when one is set: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError later reports back on this service.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.title + ": " + e.getMessage());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Setup failures in play() and player errors from onError both count here.
        errorCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track advances by the playlist's modes, or playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A missing playlist is treated like the end of the list.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index >= 0)
            play(index);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    public void seekTo(int position) {
        // Seeks before preparation are dropped; only a seek actually made is broadcast with its
        // position.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }
    //endregion

    //region state
    private void setState(PlaybackState newState) {
        state = newState;
        // The state is mirrored into the playlist so whoever holds the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        // This service always sends PLAYER_TYPE 0.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Playback is neither stopped nor restarted; the next play() or resume check uses this
        // playlist.
        this.playlist = playlist;
    }

    public void setPlayFromCache(boolean playFromCache) {
        this.playFromCache = playFromCache;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // Only an item of type STREAM that is playing right now counts, so a paused stream gives
        // false.
        return isPlaying() && currentItem != null && currentItem.type.isStream();
    }

    public int getDuration() {
        // -1 means no prepared player.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    //endregion
}
