/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached copies. onStart binds both
 * services and registers local broadcast receivers, and onStop tears all of it down again.
 * AudioServiceReceiver moves the seek bar, times, title and play/pause buttons from service
 * broadcasts, while PlaylistManagerReceiver swaps in playlists that Audio585994_PlaylistManager
 * loads or expands in the background. Shuffle and repeat modes live in SharedPreferences and are
 * pushed into both the activity's playlist and the service's. Context menu actions set ringtones
 * through a permission flow, share, download, and show a track info dialog filled by background
 * tasks.
 */
package com.mivorio.dev622020.app1024791;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main Audio585994 activity.
 */
public class Audio585994 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Delegates entirely to the shared static ParentReachability helper, passing this activity and
     * the key "material"; the answer depends only on that helper.
     */
    @Override //MivorioActivity
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * The parent class names come from the string array resource activity_000_classes, so changing
     * the parent list means editing that resource, not this code.
     */
    @Override //MivorioActivity
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }


    private static boolean enabledFlag = true;

    /**
     * Static, so one helper instance is shared by every instance of this activity class.
     */
    private static MivorioActivity.ParentReachability parentReachability = new MivorioActivity.ParentReachability();

    @Override //MivorioActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585994_activity_title);
    }

    /**
     * onCreate later looks up R.id.music_controls, R.id.recycler and R.id.contentAdLayout;
     * recyclerView.setHasFixedSize would throw if the layout inflated here had no recycler.
     */
    @Override //MivorioActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override //MivorioActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * progress or state from another playlist never moves this screen's controls; after the
         * guard the action string picks the branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            // The state extra is turned into a PlaybackState with valueOf, so a missing extra
            // throws NullPointerException and an unknown name throws IllegalArgumentException
            // inside the receiver.
            if ("com.mivorio.dev622020.app1024791.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.STATE");
                intent.getIntExtra("com.mivorio.dev622020.app1024791.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing means a new track is starting: the title is taken from the
                    // service, the pause button shown, a leftover pause blink stopped, and the
                    // seek bar and current time zeroed before any position arrives.
                    case Preparing:
                        //starting play - set track title (if available)
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // setPauseButtonVisible(true) only shows pause when
                        // isPlayingCurrentPlaylist holds, which the guard at the top of onReceive
                        // already ensured.
                        setPauseButtonVisible(true);
                        stopTimeBlink();

                        //reset seek slider and time display
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updateSeekBar re-reads duration and position from the service and starts the
                    // once-per-second progressUpdater loop while playing.
                    case Playing:
                        //playing resumed or started playing
                        updateSeekBar();
                        setPauseButtonVisible(true);
                        stopTimeBlink();
                        break;
                    // On stop the title is blanked unless it already shows the no_track
                    // placeholder, so the placeholder text is kept rather than replaced by an
                    // empty string.
                    case Stopped:
                        resetSeekDisplay();
                        setPauseButtonVisible(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // A pause keeps the current time but makes it blink through the Blinker until
                    // playing resumes or stops.
                    case Paused:
                        //pausing
                        setPauseButtonVisible(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so the row icons for the playing track
                // follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    //update/redraw list to show currently-playing icon
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev622020.app1024791.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null between onStop and the next updateSeekBar, so position
                // broadcasts are dropped then; the position is used directly as seek bar progress
                // and as the displayed time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev622020.app1024791.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev622020.app1024791.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //get text from broadcast, or use default if unavailable
                String nowPlaying = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string; a non-empty text is
                // blanked when the service is stopped and the title isn't the placeholder. For
                // example, text "Song A" while stopped and showing "Song B" becomes "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }
                // setTrackTitle also records the text in statusText, which later decisions and the
                // saved instance state rely on.
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev622020.app1024791.broadcast.TRACK_CHANGED".equals(action)) {
                //nothing to do on track change
            } else if ("com.mivorio.dev622020.app1024791.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the track title area; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    //errors from AudioService - show in title
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev622020.app1024791.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev622020.app1024791.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from Audio585994_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the results of background load, expand and save requests sent by loadPlaylist,
         * expandPlaylist and savePlaylist; each result playlist is read from the manager's static
         * current playlist, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist yet or holds one isSameAs the old playlist, which decides whether the
                // service is handed the new one below.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the user's current shuffle and repeat
                // choices overwrite whatever modes the loaded playlist was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result means there is nothing to apply and the whole update, including
                // the save, is skipped.
                Playlist newPlaylist = Audio585994_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    //save and apply playlist
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Both callers assign the field first, so applyLoadedPlaylist receives the new
                    // playlist as both its argument and the field, keeps the service's current
                    // track selected in it, and hands it to the service.
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    refreshModeIndicators();
                    // Saving right after a load writes the carried-over shuffle and repeat modes
                    // back through the manager.
                    savePlaylist();

                    // Reaches the service again only when it was playing this playlist or had
                    // none; the error count is reset so earlier failures don't count against the
                    // new list.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // The seek bar and blink are refreshed last because the playlist identity that
                    // isPlayingCurrentPlaylist checks has just changed.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
            } else if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //start download if no saved playlist
                expandPlaylist();
            } else if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // asks the manager to save after expanding.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio585994_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    //save and apply playlist
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    refreshModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh spinner is hidden whether or not an expanded playlist came back,
                // ending the progress started by expandPlaylist.
                hideRefreshAction();
            } else if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //nothing to do once the playlist is saved
            } else if ("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING has a visible
                // effect, hiding the spinner, while save and load errors return without any
                // change.
                String statusString = intent.getStringExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override //MivorioActivity
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means the share title resource hasn't been looked up; onCreate fills it from AppNames and
     * the share actions pass it to AppNames.getTitle.
     */
    int shareTitleRes = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate and used by onStart and onStop; all three receivers are registered with it,
     * so they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop; its loop checks isCancelled
     * on every track.
     */
    private PlaylistSyncTask playlistSyncTask;

    //audio fields
    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and to save and restore the first visible row across visits.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays make the playlist expandable, so it is built and saved by
     * Audio585994_PlaylistManager instead of straight from resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; updateAdapter and onServiceConnected clear it after use.
     */
    private boolean playFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;

    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh item was removed because
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu picks it up, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept at all.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog (id 2) should be shown; saved across recreation and cleared
     * by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    //audio service binding fields
    private boolean audioServiceBound = false;

    //playlist management - used/controlled by activity only
    private Playlist playlist;
    /**
     * Pending ringtone-type request: 1 ringtone, 2 notification, 3 alarm, -1 none; saved in
     * instance state because the permission and settings screens can outlive this activity
     * instance.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track waiting for the pending request, or -1.
     */
    private int pendingRequestIndex = -1;

    private CacheSession cacheSession;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerPreference playerPreference = PlayerPreference.STREAM;

    //display fields
    private SeekBar seekBar;
    /**
     * View references are looked up lazily by the setters below; onStop clears the title view and
     * seek bar so they are found again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved with the instance state and
     * applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a non-null value means the progress dialog (id 3) is
     * active and it is saved as a parcelable so a recreated activity treats the fetch as restored.
     */
    AudioItem trackInfoItem;
    /**
     * The background task fetching track info; cancelled by the progress dialog's cancel and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile because it is read from the fetch callbacks as well as the UI thread; isNewBadHtml
     * compares links against it.
     */
    volatile String lastBadHtml;
    /**
     * One Toast object reused by showToast so a new message replaces the text of the last one.
     */
    private Toast toast = null;

    //color and swatch
    private int accentColor = -536870913;
    /**
     * Replaced in onCreate by applyToolbarColors; base tints the inactive mode indicators and
     * accent the active ones and the player controls.
     */
    private int baseColor = -536870913;
    private int swatchColor;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu and
     * their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each Blinker tick to alternate the current time between visible and invisible.
     */
    private boolean blinkVisible = false;

    //handler methods execute on UI thread
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * updateAdapter or onServiceConnected.
     */
    private int autoPlayIndex = -1;
    /**
     * Mirror of the text last put in the title view, kept even when the view is missing; compared
     * against the no_track string and saved in instance state.
     */
    private String statusText;

    /**
     * Set by audioServiceConnection and cleared only in onDestroy, so it can still be set after
     * the service disconnects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from the bindService return value and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    //toolbar and status bar
    @Override //MivorioActivity
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * A swatch of -1 means none was found and the control bar keeps its background; bg is passed
     * on unchanged, where -1 means derive the accent from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bg) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(bg);
    }

    /**
     * The accent is either bg or a contrast color for the toolbar theme's primary color; when bg
     * is -1 and no toolbar theme is set the accent keeps its previous value. Base is the accent
     * blended with that primary color, or the accent itself without a theme.
     */
    private void applyToolbarColors(int bg) {
        if (bg == -1) {
            //derive the accent from the toolbar theme, if one is set
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
            }
        } else {
            accentColor = bg;
        }

        //base color is the accent, blended with the toolbar theme color if one is set
        baseColor = accentColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            baseColor = ThemeUtils.blendColors(ThemeUtils.getPrimaryColor(this, theme), accentColor);
        }

        //update controls -- current time, title, buttons, mode indicators, time total
        ImageView b = findViewById(R.id.play);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.pause);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        b = findViewById(R.id.prev);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start in base color, the same tint updateShuffleIndicator and
        // updateRepeatIndicator use for the inactive modes.
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override //MivorioActivity
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * Fixed type string reported for analytics by MivorioActivity.
     */
    @Override //MivorioActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    //activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585994_activity_title);

        //inflate player controls
        ViewStub vs = findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps whatever id its own layout gives it instead of taking
        // one from the stub; if inflation returns nothing the stub is hidden.
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null)
                vs.setVisibility(View.GONE);
        }

        //get player control references, set listeners
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            // The activity is the click listener for all player buttons; onClick dispatches on the
            // view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        //playlist mode indicators
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The list is required: setHasFixedSize would throw if the layout had no recycler, and
        // playTrack and the receivers also use recyclerView without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareTitleRes == -1) {
            shareTitleRes = AppNames.getTitleResId(this);
        }

        // True when the info dialog was up or an info fetch was in progress, in which case a saved
        // playlist is loaded with a max age of 0 rather than a day.
        boolean restoredTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTask = showingTrackInfo;

            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoredTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is pushed to the view straight away so the text doesn't flash to
            // a default before the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // Missing keys fall back to -1, meaning no permission request is pending.
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingRequestIndex = savedInstanceState.getInt("PendingRequestIndex", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no "AutoPlayTrack" extra, so nothing is auto-played.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is already loading or expanding, its result broadcast will deliver the
        // playlist, so nothing is built here.
        if (!Audio585994_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585994_track_types,
                    R.array.Audio585994_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age passed to the manager is 0 when restoring the info dialog, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 milliseconds.
                loadPlaylist(showingTrackInfo || restoredTask ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                //build the playlist from resources
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                // Uses the same path, advance mode and owner class as expandPlaylist, with tracks
                // read directly from the four resource arrays.
                exp.path = "Audio585994/playlist_0";

                exp = exp.addTracks(this, R.array.Audio585994_track_files, R.array.Audio585994_track_titles,
                        R.array.Audio585994_track_descriptions, R.array.Audio585994_track_types);
                exp.advanceMode = Playlist.AdvanceMode.AUTOMATIC;

                // Modes come from the saved preferences so a rebuilt playlist keeps the user's
                // shuffle and repeat choices.
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.ownerClass = getClass().getName();

                // updateAdapter creates or refreshes the list and, when the service is already
                // bound, may start auto-play.
                playlist = exp.build();
                updateAdapter();
            }
        } else {
            // After recreation these flags were restored from the saved state, so they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585994_track_types,
                        R.array.Audio585994_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expand still running; if the menu isn't created yet this
            // only records the request.
            if (Audio585994_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        //need to set control stream, or else the volume button adjusts the Ringtone volume set in sound settings
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarColors(-1);
    }

    /**
     * MEDIA_MOUNTED means external storage is present and writable; setSoundFromItem refuses to
     * act otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a preference changed elsewhere is picked up when the user
        // returns.
        playerPreference = PodcastPreferences.getPlayerPreference(this);

        //start and bind to AudioService
        if (!audioServiceBound && !audioServiceBinding) {
            // The binding flag marks a bind in flight so onStart or playTrack doesn't bind twice
            // before onServiceConnected sets audioServiceBound; onStop unbinds in either state and
            // clears both flags.
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev622020.app1024791.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app1024791.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the START action and
            // player type 0 travel in the binding intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Only a successful bind sets cacheBound, so onStop skips unbinding after a failed
            // bind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //register specific intent receivers
        if (audioServiceReceiver == null) {
            // Receivers are created only when null and onStop unregisters and nulls each one, so
            // every start registers exactly one of each; this filter lists the five actions
            // AudioServiceReceiver handles.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev622020.app1024791.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev622020.app1024791.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev622020.app1024791.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev622020.app1024791.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev622020.app1024791.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev622020.app1024791.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev622020.app1024791.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The five playlist manager actions handled by PlaylistManagerReceiver.
            IntentFilter listIntentFilter = new IntentFilter("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listIntentFilter.addAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listIntentFilter.addAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listIntentFilter.addAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listIntentFilter.addAction("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.broadcast.ERROR");
            listIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, listIntentFilter);
            }
        }

        // The service may not be bound yet, in which case this shows the no-track state until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-runs the
        // expand and returns, a SAVED status reloads the saved file with a day's max age, and any
        // other status leaves the current playlist alone.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio585994_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position is saved here so updateAdapter can restore it the next time a
        // playlist is applied.
        super.onPause();
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override //MivorioActivity
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so no second save starts on top of
        // that work.
        if (playlistExpandable && !Audio585994_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistSyncTask != null) {
            // Cancelling makes the sync loop stop at its next track and suppresses its list
            // refresh.
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        //unbind from AudioService, also while the binding is still in flight
        if (audioServiceBound || audioServiceBinding) {
            // Both flags are cleared so the next onStart binds again from scratch.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart creates and registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        //release display resources
        trackTitleView = null;
        // With the seek bar cleared, late position broadcasts and the progressUpdater stop
        // touching it; updateSeekBar finds it again.
        seekBar = null;

        // Drops the spinner view; onCreateOptionsMenu and showRefreshAction put it back when
        // needed.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the fetch state cleared so no result is applied to a
        // destroyed activity; dropping the service reference makes any late callbacks see no
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being destroyed for a configuration change.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Written only when a fetch is in progress; onCreate treats its presence as a restored
        // fetch.
        if (trackInfoItem != null)
            state.putParcelable("GettingTrackInfo", trackInfoItem);

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
        state.putInt("PendingRequestType", pendingRequestType);
        state.putInt("PendingRequestIndex", pendingRequestIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    //region Playlist management
    private void expandPlaylist() {
        // The manager is seeded through its static current playlist with an empty-built playlist
        // carrying path, modes and owner class, then started with the resource ids of the track
        // arrays and the save file name; the result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio585994_PlaylistManager.class);

        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = "Audio585994/playlist_0";
        exp.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.ownerClass = getClass().getName();

        // Placed in the manager's static field before the service is started, so the seed is in
        // place when the service runs.
        Audio585994_PlaylistManager.setCurrentPlaylist(exp.build());

        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio585994_track_files);
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio585994_track_titles);
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio585994_track_descriptions);
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio585994_track_types);
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME",
                "Audio585994_playlist.json");

        //always save after expanding
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner is started right after the request so the user sees progress until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        startService(intent);

        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, then the scroll
     * position is restored. An auto-play index is consumed even when playback doesn't restart:
     * launched with AutoPlayTrack 2 while the service is paused on this same playlist, nothing
     * restarts and the index becomes -1.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity serves as both the row selection listener and the row context menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585994));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after every playlist change, so a saved position reapplies to the new list.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
	            boolean onCurrent = playlist.isSameAs(audioService.getPlaylist());
	            // Playback only restarts when the service is stopped, or paused on a different
	            // playlist; a paused or playing current playlist is left as it is.
	            if (audioService.isStopped() || (audioService.isPaused() && !onCurrent)) {
		            //restart playback if stopped, or if paused and playlist has changed
		            playTrack(autoPlayIndex);
	            }
                autoPlayIndex = -1;
            } else if (playFirstTrack) {
	            boolean onCurrent = playlist.isSameAs(audioService.getPlaylist());
	            if (audioService.isStopped() || (audioService.isPaused() && !onCurrent)) {
		            //restart playback if stopped, or if paused and playlist has changed
		            playTrack(0);
	            }
            } else {
                // Without a pending auto-play request there is nothing more to do.
                return;
            }
	        playFirstTrack = false;
        }
    }
    //endregion

    @Override
    public final void onPlaylistItemSelected(int index) {
        // Negative indexes are ignored; any other index starts that track.
        if (index < 0)
            return;

        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    //region Player event handling
    private void playTrack(int trackIndex) {
        // The playlist's current index is moved first so the service, given this playlist below,
        // starts from the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter, so playback only starts for an index the adapter knows
        // and only while the service is bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Playback is forced to the stream rather than a cached copy, and the track index
            // travels in the play intent.
            audioService.setPlayFromCache(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev622020.app1024791.extra.TRACK_INDEX", trackIndex);
            startService(intent);

	        // Clearing the cached title view makes the next updateSeekBar take its trackTitleView
	        // == null branch and rewrite the title from the service's now-playing text.
	        trackTitleView = null;

            // audioService can still be set after onServiceDisconnected cleared audioServiceBound;
            // in that case it binds again with the play intent instead of refreshing the seek bar.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
	            updateSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
        // preferences used for the scroll position.
        return getSharedPreferences("com.mivorio.dev622020.app1024791.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the activity's playlist, the indicator and the preferences
     * in that order; commit writes synchronously so the next getRepeatMode already reads it. A
     * non-empty message is also shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reorders the activity's playlist; the service's playlist takes the mode too
     * and is reshuffled only when there is no activity playlist or hasSameOrder reports a
     * different order from it. The mode is then saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPl = null;
        if (audioService != null) {
            svcPl = audioService.getPlaylist();
        }
        if (svcPl != null) {
            svcPl.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                //reshuffle the service playlist unless it already shares this playlist's order
                if (playlist == null || !svcPl.hasSameOrder(playlist)) {
                    svcPl.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins; the fallbacks to the playlist, the service and SEQUENTIAL apply
     * only when loadShufflePref returns null, which happens only when getPrefs returns null. With
     * nothing saved yet the preference default yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as both the preference default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string isn't a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode retValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return retValue;
    }

    /**
     * The shuffle mode is stored under the key "PLAYLIST_MODE" and read back with valueOf, so a
     * renamed constant makes an old value fail.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode retValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retValue = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return retValue;
    }
    //endregion

    //region scroll position
    private void restoreScrollPosition() {
        // Reads listIndex from this activity's own preferences, defaulting to row 0.
        SharedPreferences s = this.getPreferences(Activity.MODE_PRIVATE);
        if (s != null) {
            int listIndex = s.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current track; nothing is written while there is no layout
     * manager.
     */
    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
	                    edit.putString("playerState", playlist.playerState.name());
	                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    //endregion

    //region options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is always shown as an action with its own icon, or removed when sharing
        // is disabled; the refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
	        menu.removeItem(R.id.share);
        }

        //need reference to refresh menu item, to show and hide its progress
        if (needRefreshAction) {
            // The reference is kept so showRefreshAction and hideRefreshAction can swap its action
            // view; a spinner requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //use PrepareOptionsMenu to set checked status of submenu items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Runs before each menu display: the shuffle submenu checks "off" for SEQUENTIAL and "on"
        // for any other mode, and the repeat submenu checks the entry for the saved repeat mode.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem submenuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuItemId = R.id.repeat_mode_off;
                // OFF and any mode without its own entry leave the "off" entry checked.
                switch (mode) {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // retValue marks items handled here; the shuffle cases leave it false, so those items also
        // go to super, and the repeat cases only claim the item when a playlist exists.
        boolean retValue = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        retValue = true;
                break;

            case R.id.refresh:
                //start download if no saved playlist
                saveScrollPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

		        retValue = true;
                break;

            case R.id.share:
                {
                    // While the service is prepared the message is built from its now-playing text
                    // and, when the current item has a link, its uri; otherwise the selected
                    // playlist entry is described, and an empty message falls back to the app's
                    // title. For example, "Song A" with a linked item gives the listening_to text
                    // for "Song A", a space, and the uri.
                    String msg = "";
                    //describe the audio currently playing, or else the selected playlist entry
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                            msg = getString(R.string.listening_to, nowPlaying);

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasLink()) {
                            if (msg.length() > 0)
                                msg += " ";
                            msg += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                    if (msg.length() == 0)
                        msg = getString(R.string.listening_to, AppNames.getTitle(this, shareTitleRes));

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(sharingIntent);
                }
		        retValue = true;
                break;

            case R.id.stop:
                // Stopping goes through a service intent with the service's own stop action, so it
                // reaches the player even if this activity is gone before the service handles it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
		        retValue = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retValue = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retValue = true;
                }
                break;

            default:
                break;
        }
        return retValue || super.onOptionsItemSelected(item);
    }

    /**
     * Gate used by the receivers, prev/next, seeking and the pause button: true only when both
     * exist and the service's playlist isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    //endregion

    //region context menu
    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int trackIndex) {
	    if (playlist != null && playlist.isValidIndex(trackIndex)) {
		    //get selected track and set context menu header
		    AudioItem item = playlist.getItem(trackIndex);
		    if (item != null) {
			    menu.setHeaderTitle(item.title);

			    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		    } else {
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }

		    //a device without telephony can't use a ringtone
		    if (ringtoneEnabled && hasTelephony()) {
			    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		    }

		    if (notificationEnabled) {
			    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		    }

		    if (alarmEnabled) {
			    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		    }

		    if (shareEnabled) {
			    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		    }

		    //cache and player actions, each on the rows where its handler acts
		    if (audioCacheService != null) {
			    if (item != null && item.isDownloadable() && !item.type.isStream()) {
				    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
			    }
			    // A null item uses the empty CacheItem so its state and file name can still be
			    // read.
			    CacheItem cacheItem = item != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
			    if (cacheItem.state == CacheItem.CacheStatus.QUEUED || cacheItem.state == CacheItem.CacheStatus.DOWNLOADING) {
				    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			    }
			    // Cached means the cache file for this item's file name exists on disk right now.
			    boolean cached = isCachedFile(cacheItem.fileName);
			    if (cached) {
				    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play_from_cache);
			    }
			    menu.add(15, trackIndex, 0, R.string.play);
			    // Pause and stop are offered only on the row that is current in the playlist the
			    // service is playing.
			    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
				    menu.add(16, trackIndex, 0, R.string.pause);
				    menu.add(17, trackIndex, 0, R.string.stop);
			    }
			    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset);
			    if (cached) {
				    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_cached_file);
			    }
		    }
	    }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = true;
        // The item id is the track index set in onPlaylistContextMenu; an id of -1 and unknown
        // groups go to super.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
	            // Showing the progress dialog (id 3) makes onPrepareDialog start the info fetch
	            // for trackInfoItem.
	            case 6: //track info menu item
		            {
			            if (playlist != null) {
				            AudioItem ai = playlist.getItem(trackIndex);
				            if (ai != null) {
					            trackInfoItem = ai;
					            showDialog(3);
				            }
			            }
		            }
		            break;
                // On API 23 and later without write-settings access the user is first sent to the
                // settings screen; onActivityResult then continues with the storage permission
                // step. Groups 2 and 3 follow the same flow.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares a description of the chosen row as plain text; a missing item or playlist
                // shows an error toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null) {
                                String msg = describeItem(ai);
                                if (msg.length() == 0)
	                                msg = getString(R.string.listening_to, AppNames.getTitle(this, shareTitleRes));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Builds a PendingIntent that plays this track through AudioService once the
                // download finishes, carrying a nested PendingIntent that loads the playlist file
                // so the service can reload the playlist. RequestCodes.next gives each
                // PendingIntent its own request code, since PendingIntents differing only in
                // extras would otherwise be treated as the same one.
                case 11: //download & play
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isDownloadable() && !ai.type.isStream()) {
                            int pendingActionId = RequestCodes.next();
                            Playlist plist = playlist;
                            String pendingTitle = ai.title;
                            Intent playIntent = new Intent("com.mivorio.dev622020.app1024791.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev622020.app1024791.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev622020.app1024791.extra.PLAYER_TYPE", 0);
                            if (plist != null) {
                                playIntent.putExtra("com.mivorio.dev622020.app1024791.extra.PLAYLIST_ID", plist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev622020.app1024791.extra.PLAYLIST_MANAGER_PREFIX", Audio585994_PlaylistManager.getActionPrefix());
                            if (pendingTitle != null && !pendingTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev622020.app1024791.extra.TITLE", pendingTitle);
                            }

                            //lets the service reload the playlist when it starts playback
                            Intent loadPlaylistIntent = Audio585994_PlaylistManager.createLoadIntent(this, "Audio585994_playlist.json");
                            playIntent.putExtra("com.mivorio.dev622020.app1024791.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingActionId, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service queues the download directly with the play
                                // intent; without one the same request goes to AudioCacheService
                                // as a DOWNLOAD intent with the AUTOPLAY extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(ai.uri,
                                            false, true,
                                            playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev622020.app1024791.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", ai.uri);
                                    downloadIntent.putExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same download request without auto-play.
                case 12: //download
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isDownloadable() && !ai.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev622020.app1024791.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.mivorio.dev622020.app1024791.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback for it.
                case 13: //cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case 14: //play from cache
                    playTrack(trackIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: //play
                    playTrack(trackIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Only acts on the row that is current in the playlist the service is playing,
                // matching the rows where the menu offered pause.
                case 16: //pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	                        audioService.errorCount = 0;
                            audioService.setPlayFromCache(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: //stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	                        audioService.errorCount = 0;
                            audioService.setPlayFromCache(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the saved progress of the track: the playing track is also seeked to 0,
                // another track only has its cache progress cleared, and the list is redrawn when
                // anything changed.
                case 18: //reset
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	                        audioService.errorCount = 0;
                            audioService.setPlayFromCache(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy directly through a bound service, or through a DELETE
                // intent to AudioCacheService otherwise.
                case 19:
                    //delete cached file
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(ai.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev622020.app1024791.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev622020.app1024791.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    retValue = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retValue = super.onContextItemSelected(item);
        }

        return retValue;
    }
    //endregion

    //region permissions
    /**
     * Requests permission to write to storage before setting a track as a ringtone, notification or alarm sound.
     */
    private void requestStoragePermission(int type, int position) {
        // The pending type and index are recorded before any dialog so the permission callbacks
        // know which sound to set.
        pendingRequestType = type;
        pendingRequestIndex = position;

        // When storage permission is already granted the sound is set immediately and the pending
        // request cleared; otherwise the request code sent to the system is the type 1 to 3, which
        // onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // see if it is justified to show explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog runs first when the system suggests one; OK requests the
                // permission, and the other button or cancel clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio585994.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
            switch (type) {
                case 1: setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setSoundFromItem(position, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dlg.create().show();
    }

    /**
     * The grant array can be empty when the request was interrupted, which counts as denied; the
     * pending request is cleared after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        //request codes are the pending request types
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50, which onActivityResult handles; other outcomes clear the pending request.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev622020.app1024791"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings check; the short-circuit keeps
     * Settings.System.canWrite, which needs API 23, from being called on older versions.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The task listener can call this off the UI thread, so the task and item are cleared at once
     * and the dialog work is posted to the handler: the progress dialog is removed, fields filled,
     * the scroll reset, and a fresh info dialog built and shown.
     */
    void fetchTrackInfo(final AudioItem item, final ResolvedTrack result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the link is non-null and differs from lastBadHtml; a null link gives false. With
     * lastBadHtml null, any non-null link gives true.
     */
    private boolean isNewBadHtml(String link) {
        boolean retValue = false;
        if (link != null && !link.equals(lastBadHtml)) {
            retValue = true;
        }
        return retValue;
    }

    /**
     * Clears the track info fields and the dialog's scroll position before they are filled for
     * another item.
     */
    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track info fields into the info dialog (2) while it is up; onPrepareDialog fills
     * its views.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo)
            showDialog(2);
    }

    /**
     * Drops the info dialog (2), so the next showDialog(2) builds it afresh from the fields.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog built around trackInfoView, id 3 the progress
     * dialog shown while info is fetched; other ids go to super.
     */
    @Override //on UI thread
    protected Dialog onCreateDialog(int id) {
        Dialog retValue = null;

        switch (id) {
            case 2: //track information
            {
		        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views;
		        // it is replaced each time prepareTrackInfoDialog forces the dialog to be rebuilt.
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                retValue = new AlertDialog.Builder(this)
		        .setView(trackInfoView)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialogInterface, int i) {
				        // Clearing the flag stops onPrepareDialog and the saved state from
				        // treating the dialog as shown.
				        showingTrackInfo = false;
			        }
		        })
		        .setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialogInterface) {
				        showingTrackInfo = false;
			        }
		        })
		        .create();

                break;
            }
            case 3: //getting track info
            {
                ProgressDialog dialog = new ProgressDialog(this);
                retValue = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch task and drops the dialog; with no task
                // running the cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
	                    if (trackInfoTask != null) {
		                    trackInfoTask.cancel(true);
		                    trackInfoTask = null;
		                    trackInfoItem = null;
		                    removeDialog(3);
	                    }
                    }
                });
                break;
            }
            default:
		        retValue = super.onCreateDialog(id);
		        break;
        }
        return retValue;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { //track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView v = trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                       v.setText(trackInfoTitle);
	                else
	                    v.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                       heading.setVisibility(View.VISIBLE);
                    if (line != null)
                       line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                       tv.setText(trackInfoArtist);
                       tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                       heading.setVisibility(View.GONE);
                    if (line != null)
                       line.setVisibility(View.GONE);
                    if (tv != null)
                       tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                       heading.setVisibility(View.VISIBLE);
                    if (line != null)
                       line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                       tv.setText(trackInfoAlbum);
                       tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                       heading.setVisibility(View.GONE);
                    if (line != null)
                       line.setVisibility(View.GONE);
                    if (tv != null)
                       tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                       heading.setVisibility(View.VISIBLE);
                    if (line != null)
                       line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                       tv.setText(trackInfoYear);
                       tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                       heading.setVisibility(View.GONE);
                    if (line != null)
                       line.setVisibility(View.GONE);
                    if (tv != null)
                       tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                       heading.setVisibility(View.VISIBLE);
                    if (line != null)
                       line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                       tv.setText(trackInfoShoutcast);
                       tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                       heading.setVisibility(View.GONE);
                    if (line != null)
                       line.setVisibility(View.GONE);
                    if (tv != null)
                       tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                       heading.setVisibility(View.VISIBLE);
                    if (line != null)
                       line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                       tv.setText(trackInfoDescription);
                       tv.setVisibility(View.VISIBLE);

                       //restore scroll position once the view has been laid out
                       final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                       if (scrollView != null) {
                           scrollView.post(new Runnable() {
                               @Override
                               public void run() {
                                   scrollView.scrollTo(0, trackInfoScrollY);
                               }
                           });
                       }
                    }
                } else {
                    if (heading != null)
                       heading.setVisibility(View.GONE);
                    if (line != null)
                       line.setVisibility(View.GONE);
                    if (tv != null)
                       tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { //getting track info
            // A final local copy so the listener closures keep this item even if the field
            // changes.
            final AudioItem ai = trackInfoItem;
            if (ai != null) {
                if (ai.type.isStream()) {
                    //query the stream for metadata, unless it already failed for this link
                    if (isNewBadHtml(ai.uri)) {
                        trackInfoItem = ai;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(ResolvedTrack result) {
                                fetchTrackInfo(ai, result);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener, new Audio585994_DownloadListener(this, ai));
                        trackInfoTask = task;
                        task.execute(new String[]{ai.uri});
                        return;
                    }
                    // The empty result is checked by identity in applyTrackInfo, so the dialog
                    // shows only the item's own title and description.
                    fetchTrackInfo(ai, ResolvedTrack.empty());
                    return;
                }

                trackInfoItem = ai;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(ResolvedTrack result) {
                        fetchTrackInfo(ai, result);
                    }
                };
                if (ai.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = ai.uri;
                        // Builds the asset path from the playlist folder: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3", and a null or empty folder gives "a.mp3";
                        // the playlist must be set here.
                        String folder = playlist.folder;
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    applyTrackInfo(ai, null);
                                    showingTrackInfo = true;
                                    prepareTrackInfoDialog();
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{ai.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed on a posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // Returning from the write-settings screen: if access was granted and a request is
        // pending, the storage step follows; otherwise the pending request is dropped.
        if (requestCode == 50) { //write settings permission screen
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //region ringtone
    private boolean hasTelephony() {
        // A missing telephony service counts as telephony present; only a reported PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item
     * isn't a live stream, and a ringtone has telephony; each failure shows a toast, and a passing
     * item is sent with the playlist folder and type to SetRingtoneService.
     */
    private void setSoundFromItem(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(position)) {
                    ai = playlist.getItem(position);
                }
                if (ai != null) {
                    if (ai.type.isStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev622020.app1024791.SetRingtoneService.AUDIO_ITEM", ai);
                        serviceIntent.putExtra(
                                "com.mivorio.dev622020.app1024791.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent
                                .putExtra(
                                        "com.mivorio.dev622020.app1024791.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity have names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    //endregion

    private String describeItem(AudioItem ai) {
        String msg = "";
        if (ai != null) {
            String listeningTo = ai.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear) {
                    listeningTo += " (";
                    if (showArtist) {
                        listeningTo += artist;
                        if (showAlbum)
	                        listeningTo += ", " + album;
                        if (showYear)
                            listeningTo += ", " + year;
                    } else if (showAlbum) {
	                    listeningTo += album;
                        if (showYear)
                            listeningTo += ", " + year;
                    } else if (showYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }

                if (ai.hasLink()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += ai.uri;
                }
            }
            else {
                listeningTo = ai.uri;
                if (listeningTo == null || listeningTo.length() <= 0)
                    listeningTo = "";
            }

            msg = listeningTo;
        }

        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    //action play/pause/stop/next/prev
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
		            audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist, after
                    // handing the playlist to the service.
                    intent.putExtra("com.mivorio.dev622020.app1024791.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev622020.app1024791.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With the service elsewhere, prev only moves the selection and redraws the list
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The MANUAL reason tells the playlist the move came from the user rather than
                    // from the end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat:
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
            break;
        }
    }

    //refresh toggle
    private void showRefreshAction() {
        // The spinner is the refresh item's action view; when the menu doesn't exist yet the
        // request is kept in startProgressWhenReady, which also survives recreation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            //menu not created yet - show progress once it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        // Clearing the flag also cancels a spinner request still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is found again on every call because onStop clears it; it is only enabled
        // while the service plays this playlist.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
	            seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // While prepared the maximum is the track duration; the title is rewritten
                    // when there is no cached title view, no status text, or only the no_track
                    // placeholder, and a position or duration of -1 shows "0:00".
                    seekBar.setMax(audioService.getDuration());

                    //title
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    //current time
                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormat.format(curPos));
                    } else {
                        //show zero time when couldn't get position
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    //total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        //show zero time when couldn't get duration
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, starts the progressUpdater, which reposts itself every
                        // second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only changes from the user (fromUser true) seek, so progress set by the
                                // updater doesn't feed back into the service.
                                if (fromUser && audioService != null) {
                                    // Only user drags seek, and only when this playlist is
                                    // playing; the time label follows the drag either way.
                                    if (isPlayingCurrentPlaylist()) { //only seek if this playlist is playing
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Shows pause only while the service reports playing.
                setPauseButtonVisible(audioService.isPlaying());
            } else {
	            // Without the service playing this playlist the controls reset to zeros and the
	            // no_track title, and the list is redrawn to clear the playing icon.
	            seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPauseButtonVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                //update/redraw list to show currently-playing icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //update progress bar
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position to the seek bar and time label, using "0:00" when the
        // position is -1, and reposts itself a second later while the service is playing; it stops
        // once playing ends or the seek bar is cleared in onStop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // if still playing, schedule repeat
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON file with the given max age; the answer comes back
     * as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.LOAD", null, this,
                Audio585994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME",
                "Audio585994_playlist.json");
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The playlist to save is passed through the manager's static current playlist before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev622020.app1024791.Audio585994.PlaylistManager.action.SAVE", null, this,
                Audio585994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev622020.app1024791.PlaylistManager.extra.FILENAME",
                "Audio585994_playlist.json");

        Audio585994_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause only appears when on is true and the service
     * plays this playlist, so on true with the service on another playlist still shows play.
     */
    private void setPauseButtonVisible(boolean on) {
        int visibility = View.VISIBLE;
        if (on && isPlayingCurrentPlaylist()) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * SHUFFLE only re-tints the current icon with the accent; SEQUENTIAL and any other mode reset
     * the icon and use the base color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
	        switch (mode) {
		        case SEQUENTIAL:
			        ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        ib.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
			        break;

		        case SHUFFLE:
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
				    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			        ib.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
			        break;
	        }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; for ALL_TRACKS the second setColorFilter replaces the
     * first, so the icon ends up in the accent color like ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //shows only one Toast at a time
    private void showToast(String message) {
        // Empty or null messages show nothing; reusing the one Toast lets quick mode toggles
        // replace its text instead of queueing separate toasts.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //time total
    private void setTotalTime(String time) {
        // The view is looked up on first use and cached for later calls.
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    //time current
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * stopTimeBlink stops the blinker and leaves the time visible; startTimeBlink starts it and is
     * only called while paused.
     */
    private void stopTimeBlink() {
        // Acts only when the time view is cached; making it visible again keeps a stop during the
        // hidden phase of the blink from leaving the time invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null)
            blinker.start();
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view can't be found, so later comparisons and
        // the saved state still see the text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private boolean isCachedFile(String audioUri) {
        boolean cacheDownloaded = false;
        // Checks whether the cache file for the given name exists on disk; without a bound cache
        // service or with an empty name the answer is false.
        if (audioCacheService != null && (audioUri != null && audioUri.length() > 0)) {
            File playbackFile = new File(audioCacheService.getCacheFilePath(audioUri));
            cacheDownloaded = playbackFile.exists();
        }
        return cacheDownloaded;
    }

    private void applyTrackInfo(AudioItem item, ResolvedTrack info) {
        // Null or the empty singleton gives the item's title alone. Otherwise the song title is
        // appended after two line separators, and the stream block lists online or offline from
        // serverStatus != 0, listeners, peak, maximum and bitrate on five lines; artist, album and
        // year are cleared each time.
        if (info != null && info != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
            + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
	        trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetSeekDisplay() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // When the service already has a playlist that doesn't match this one and isn't isSameAs
        // the new one, the method returns without handing anything over. Otherwise the service's
        // current track is kept selected: its index is reused if it still points at the service's
        // current item, else the new playlist is searched by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                if (!serviceList.matches(playlist)) {
                    //cancel if attempting to assign a playlist for a different track source
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    //keep the service's current track selected in the new playlist
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) //fallback to Uri
                                index = newPlaylist.indexOfUri(ai.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state so the list shows the
                // right icon for the selected track.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void refreshModeIndicators() {
        // Re-tints both indicators from the saved modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //toggles the current time display while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder and refreshes the controls, then reconciles playlists:
        // a non-empty service playlist isSameAs this one replaces the activity's own object, while
        // an empty or missing one is replaced by the activity's playlist. A pending auto-play
        // index or first-track request is then played.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            updateSeekBar(); //update text for new track, set seek bar value, update current time field
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
	            if (serviceList != null && serviceList.size() != 0) {
		            //use the service's playlist if it holds the same tracks
		            if (playlist.isSameAs(serviceList)) {
			            playlist = serviceList;
			            audioService.errorCount = 0;
                        audioService.setPlayFromCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
		            }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayFromCache(false);
                }

                // Auto-play here runs without the stopped or paused check that updateAdapter
                // applies, and clears both requests.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
	                playTrack(0);
	                playFirstTrack = false;
                }
            }

            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    //audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio585994_cache.dat");
            playlistSyncTask = new PlaylistSyncTask();
            playlistSyncTask.activity = Audio585994.this;
            playlistSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Set when a bind is requested and cleared only in onStop; onStart checks it together with
     * audioServiceBound so a bind in flight isn't repeated.
     */
    private boolean audioServiceBinding = false;

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player.
     */
    final class PlaylistSyncTask extends AsyncTask {
        /**
         * Set before execute; the background work reads the activity's playlist and service fields
         * through it.
         */
        Audio585994 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in, so no track counts as the
                    // playing one.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every track so cancelling in onStop ends the
                    // sync early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.matches(currentItem);
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    //drop the cached flag when the file is gone
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrent || !isPlayingTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrent && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped current track keeps its cache state and
                                        // doesn't count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the cached-file checks run; no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        // A cached entry whose file still exists with caching
                                        // enabled needs no change.
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Stays false when there is no playlist or no cache service, so nothing is redrawn.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
