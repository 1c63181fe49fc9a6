/*
 * Exercises AudioService playback in two ways: through the activity's views, each action followed
 * by host.deliver, and by sending start intents straight to the service and moving the main looper
 * clock. ShadowMediaPlayer's media info provider gives every source a 60 s length, so track
 * completion happens after elapse(TRACK_MILLIS + 100). The bundled playlist is Intro, Low tone,
 * Middle tone, High tone at indexes 0 to 3, which the row and index choices below rely on.
 */
package com.mivorio.dev622020.app1024791;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Playback through AudioService: the screen's controls, the repeat and shuffle rules, a track
 * that fails. Every track is a minute long to the shadowed MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for AudioService actions; send appends PLAY, NEXT or PREVIOUS.
     */
    private static final String ACTION = "com.mivorio.dev622020.app1024791.audio.action.";
    /**
     * 60000 ms, shown as 1:00 by the total-time view.
     */
    private static final int TRACK_MILLIS = 60000;

    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        // A new Host per test gives a fresh AudioService; the same instance is kept in service for
        // direct calls.
        host = new Host();
        service = host.audio.get();
    }

    /** Every track plays for a minute; with an error, it fails as soon as it starts. */
    private static void tracksLastAMinute(boolean failing) {
        // The provider applies to any data source, so every track gets the same duration and
        // behaviour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration TRACK_MILLIS with a preparation delay of 0, so prepare completes without
            // the clock moving.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            if (failing)
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
    }

    private static void elapse(int millis) {
        // Advances the main looper clock and runs every task due before the new time, which moves
        // the shadow player's position and fires its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Audio585994 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Audio585994 activity, int id) {
        // Clicks run synchronously; deliver then passes on the service starts and broadcasts they
        // cause.
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private Audio585994 start(ActivityController<Audio585994> controller) {
        // setup takes the activity through create, start, resume and visible; deliver then runs
        // the services the screen starts.
        controller.setup();
        host.deliver();
        return controller.get();
    }

    private void tapRow(Audio585994 activity, int row) {
        Host.rowTitles(activity); //lays the rows out
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.deliver();
    }

    @Test
    public void tappedTrackPlaysAndTheControlsWork() {
        tracksLastAMinute(false);
        ActivityController<Audio585994> controller = Robolectric.buildActivity(Audio585994.class);
        Audio585994 activity = start(controller);

        // Row 1 is Low tone.
        tapRow(activity, 1);
        assertEquals("Low tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 60000 ms formats as 1:00.
        assertEquals("1:00", text(activity, R.id.time_total));

        elapse(3500);
        // 3500 ms of playback shows as 0:03, so the display truncates to whole seconds.
        assertEquals("0:03", text(activity, R.id.time_current));
        //the arrow key moves the seek bar by a twentieth: the track seeks to 0:06
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.deliver();
        // getCurrentPosition is in ms; integer division gives 6.
        assertEquals(6, service.getCurrentPosition() / 1000);
        assertEquals("0:06", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Pause then play resumes from the same position instead of restarting the track.
        assertEquals(6, service.getCurrentPosition() / 1000);

        click(activity, R.id.next);
        assertEquals("Middle tone", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Low tone", text(activity, R.id.track_title));

        //shuffle on, repeat the current track: both hold after the screen restarts
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Destroying the activity and building a new one checks that the modes live outside the
        // activity; the Host and its AudioService stay the same.
        controller.pause().stop().destroy();
        activity = start(Robolectric.buildActivity(Audio585994.class));
        // Repeat steps from the current track on to all tracks, and shuffle toggles back off.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    private Playlist shippedPlaylist(Playlist.RepeatMode repeatMode) {
        // Expands the intro asset and the tones playlist into four items, Intro first, and
        // installs the result directly in the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio585994/playlist_0";
        expander.repeatMode = repeatMode;
        Playlist playlist = expander.expand(new String[]{"intro.wav", "tones.m3u"}, new String[]{"Intro", "Tones"},
                new String[]{"", ""}, new String[]{"asset", "playlist"}).build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int index) {
        // Start id 1 on each call; the index extra is read only by the actions that use it.
        service.onStartCommand(new Intent(ACTION + action).putExtra(
                "com.mivorio.dev622020.app1024791.extra.TRACK_INDEX", index), 0, 1);
        // A zero-length idle runs the tasks the command posted without moving the clock.
        elapse(0);
    }

    private String playingTitle() {
        // When nothing is playing the state name is returned, so a stopped service reads as its
        // state.
        return service.isPlaying() ? service.getCurrentItem().title : service.getState().name();
    }

    @Test
    public void completionAndNextFollowTheRepeatAndShuffleModes() {
        tracksLastAMinute(false);
        Playlist playlist = shippedPlaylist(Playlist.RepeatMode.ONE_TRACK);
        // With repeat-one, completion of index 1 replays Low tone, while NEXT still moves on to
        // index 2.
        send("PLAY", 1);
        elapse(TRACK_MILLIS + 100);
        assertEquals("Low tone", playingTitle());
        send("NEXT", 0);
        assertEquals("Middle tone", playingTitle());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat-all, completion of the last item (index 3) wraps to Intro, and PREVIOUS from
        // index 0 wraps back to High tone.
        send("PLAY", 3);
        elapse(TRACK_MILLIS + 100);
        assertEquals("Intro", playingTitle());
        send("PREVIOUS", 0);
        assertEquals("High tone", playingTitle());

        // With repeat off, completion of High tone stops playback; PREVIOUS from index 0 stays on
        // Intro.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        elapse(TRACK_MILLIS + 100);
        assertEquals("Stopped", playingTitle());
        send("PLAY", 0);
        send("PREVIOUS", 0);
        assertEquals("Intro", playingTitle());

        //a shuffled playlist plays every track once per round, in the same order each round
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        List<String> titles = new ArrayList<String>();
        // Eight NEXTs over four items make two full rounds: four distinct titles, the second round
        // in the first round's order.
        for (int i = 0; i < 8; i++) {
            send("NEXT", 0);
            titles.add(playingTitle());
        }
        assertEquals(4, new HashSet<String>(titles).size());
        assertEquals(titles.subList(0, 4), titles.subList(4, 8));
    }

    @Test
    public void trackThatFailsShowsTheErrorInTheTitle() {
        // The error scheduled at 1 ms fires while the tap's deliver idles the looper.
        tracksLastAMinute(true);
        Audio585994 activity = start(Robolectric.buildActivity(Audio585994.class));
        tapRow(activity, 2);
        // The failed track's title is shown with the error, and the play button is back.
        assertEquals("Unable to play Middle tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }
}
