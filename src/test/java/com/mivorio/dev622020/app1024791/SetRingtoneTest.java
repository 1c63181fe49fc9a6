/*
 * Tests setting a track as a system sound, and sharing one, through the screen's long-press menu.
 * Menu picks start SetRingtoneService, which Host.deliver runs; its RINGTONE_SET and ERROR
 * broadcasts are recorded as strings. A FakeMediaProvider serves MediaStore and external storage
 * reports mounted. Setting a bundled asset writes a MediaStore row that Settings points to. A
 * remote track is fetched from a local HttpServer, and a missing file gives an error and leaves
 * the setting unset. A stream is refused with a toast, and share starts an ACTION_SEND text
 * intent.
 */
package com.mivorio.dev622020.app1024791;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as a sound and sharing a track, through the screen's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private Host host;
    /**
     * Created only by savePlaylist; tearDown stops it when present.
     */
    private HttpServer server;
    /**
     * Each entry is the action's last segment followed by the error message; a success reads
     * RINGTONE_SETnull because it has no message extra.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() {
        host = new Host();
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host's MediaStore
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app1024791.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev622020.app1024791.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy regex strips everything up to the last dot, leaving RINGTONE_SET or
                // ERROR.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "")
                        + intent.getStringExtra("com.mivorio.dev622020.app1024791.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    private void grant() {
        // Both permissions are granted for the sound tests; the share test runs without them.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
    }

    private Audio585994 start() {
        Audio585994 activity = Robolectric.buildActivity(Audio585994.class).setup().get();
        host.deliver();
        return activity;
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private void pick(Audio585994 activity, int row, int titleRes) {
        // Whether the entry was found is not checked here; a missing entry fails later in the
        // test's assertions. Deliver then runs SetRingtoneService.
        Host.pick(activity, row, titleRes);
        host.deliver();
    }

    /**
     * Saves a playlist for the screen to load: a stream and a remote file with its details, which
     * a local server serves with the given audio, or answers not found without it.
     */
    private void savePlaylist(final byte[] audio) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; the playlist reads it
        // back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With no audio no handler is registered, so /song.wav answers 404.
        if (audio != null) {
            server.createContext("/song.wav", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                exchange.sendResponseHeaders(200, audio.length);
                exchange.getResponseBody().write(audio);
                exchange.close();
            });
        }
        server.start();
        // Uses the file the screen's manager loads, with the current time as timestamp so it
        // counts as fresh and is loaded instead of expanded.
        FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio585994_playlist.json"));
        out.write(("{\"timestamp\": " + System.currentTimeMillis() + ", \"id\": \"Audio585994/playlist_0\","
                + " \"shuffleMode\": \"SEQUENTIAL\", \"repeatMode\": \"OFF\", \"advanceMode\": \"AUTOMATIC\", \"items\": ["
                + "{\"uri\": \"http://127.0.0.1:1/live\", \"title\": \"Live\", \"type\": \"STREAM\"},"
                + "{\"uri\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav\", \"title\": \"Song\", \"artist\": \"Ann\","
                + " \"year\": \"1999\", \"type\": \"REMOTE\"}]}").getBytes("UTF-8"));
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until end of stream, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() throws IOException {
        grant();
        Audio585994 activity = start();
        // Row 1 of the bundled playlist is Low tone.
        pick(activity, 1, R.string.audio_context_menu_notification_sound);

        assertEquals("[RINGTONE_SETnull]", broadcasts.toString());
        // NOTIFICATION_SOUND holds the URI of the MediaStore row the service inserted.
        Uri sound = Uri.parse(Settings.System.getString(activity.getContentResolver(),
                Settings.System.NOTIFICATION_SOUND));
        Cursor c = activity.getContentResolver().query(sound, new String[]{MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_PENDING, MediaStore.Audio.Media.DATA}, null, null, null);
        c.moveToFirst();
        assertEquals("Low tone", c.getString(0));
        // Flags are notification 1, ringtone 0, pending 0: only the picked sound type is marked,
        // and the row is no longer pending.
        assertEquals("1 0 0", c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3));
        // the copy is the track's audio, in the public Notifications folder
        File copy = new File(c.getString(4));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        // The copy's bytes must equal the bundled asset's bytes.
        assertArrayEquals(read(activity.getAssets().open("Audio585994/playlist_0/tone1.wav")),
                read(new FileInputStream(copy)));
        c.close();
    }

    @Test
    public void aRemoteTrackIsFetchedForTheAlarmSound() throws IOException {
        grant();
        // The server sends the bytes of a bundled asset, so the fetched copy can be compared byte
        // for byte.
        byte[] audio = read(host.app.getAssets().open("Audio585994/playlist_0/tone2.wav"));
        savePlaylist(audio);
        Audio585994 activity = start();
        // Row 1 of the saved playlist is the remote Song.
        pick(activity, 1, R.string.audio_context_menu_alarm_sound);

        assertEquals("[RINGTONE_SETnull]", broadcasts.toString());
        Cursor c = activity.getContentResolver().query(Uri.parse(Settings.System.getString(
                activity.getContentResolver(), Settings.System.ALARM_ALERT)), new String[]{
                MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.DATA}, null, null, null);
        c.moveToFirst();
        // IS_ALARM is 1, and the file at DATA holds exactly the served bytes.
        assertEquals(1, c.getInt(0));
        assertArrayEquals(audio, read(new FileInputStream(c.getString(1))));
        c.close();
    }

    @Test
    public void aTrackThatCannotBeFetchedGivesAnError() throws IOException {
        grant();
        savePlaylist(null);
        pick(start(), 1, R.string.audio_context_menu_alarm_sound);

        // One ERROR broadcast whose message ends in HTTP 404; the list is printed if the match
        // fails.
        assertTrue(broadcasts.toString(), broadcasts.toString().matches("\\[ERROR.*: HTTP 404]"));
        // A failed fetch leaves ALARM_ALERT unset.
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void aStreamCannotBeASound() throws IOException {
        grant();
        savePlaylist(null);
        Audio585994 activity = start();
        // Row 0 is the stream: a toast refuses it and no service broadcast arrives.
        pick(activity, 0, R.string.audio_context_menu_notification_sound);

        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", broadcasts.toString());
    }

    @Test
    public void shareFromARowSendsItsDescription() throws IOException {
        savePlaylist(null);
        Audio585994 activity = start();
        pick(activity, 1, R.string.audio_context_menu_share);

        // The share entry starts an activity rather than a service, so it is read from the shadow
        // activity.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The text combines title, artist and year, then the track's URI, whose port varies per
        // run.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).matches(
                "Listening to Song \\(Ann, 1999\\) http://127\\.0\\.0\\.1:\\d+/song\\.wav"));
    }
}
