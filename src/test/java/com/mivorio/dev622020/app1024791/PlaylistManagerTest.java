/*
 * Tests the playlist manager IntentServices. The screen's manager saves its playlist to a JSON
 * file and on a later start either loads that file or expands the playlist again, judging by the
 * saved timestamp. LOAD and EXPAND intents missing their input broadcast errors. A second manager
 * expands from resource arrays, saves to a named file and loads it back. A CANCEL that arrives
 * before an EXPAND is handled ends in one cancelled error, checked in each of four managers.
 * Results are observed as local broadcasts, collected by receivers that Host.idle delivers to.
 */
package com.mivorio.dev622020.app1024791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the managers' extra keys: STATUS, PLAYLIST_ID, FILENAME and the resource-id
     * extras.
     */
    private static final String EXTRA = "com.mivorio.dev622020.app1024791.PlaylistManager.extra.";
    /**
     * JUnit builds a new test instance per test, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * The file the screen's manager writes and reads.
     */
    private final File saved = new File(host.app.getFilesDir(), "Audio585994_playlist.json");

    /** Marks the second track's title in the saved file and sets the file's save time. */
    private void editSavedFile(long timestamp) throws Exception {
        // Changing item 1's title tells the two outcomes apart: a loaded file shows "Low tone
        // (saved)", a fresh expansion shows "Low tone".
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        json.getJSONArray("items").getJSONObject(1).put("title", "Low tone (saved)");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void screenLoadsAFreshSavedPlaylistAndExpandsAStaleOne() throws Exception {
        Robolectric.buildActivity(Audio585994.class).setup();
        // The screen's first start expands the playlist and, via deliver, saves it, leaving a
        // SAVED status.
        host.deliver();
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio585994_PlaylistManager.readStatus(host.app));

        // A file saved a minute ago is loaded, so the edited title appears.
        editSavedFile(System.currentTimeMillis() - 60000L);
        Audio585994 second = Robolectric.buildActivity(Audio585994.class).setup().get();
        host.deliver();
        assertEquals(Arrays.asList("Intro", "Low tone (saved)", "Middle tone", "High tone"), Host.rowTitles(second));

        // A file 25 hours old is expanded again from the bundled tracks, so the freshness limit
        // lies between one minute and 25 hours.
        editSavedFile(System.currentTimeMillis() - 25 * 3600000L);
        Audio585994 third = Robolectric.buildActivity(Audio585994.class).setup().get();
        host.deliver();
        assertEquals(Arrays.asList("Intro", "Low tone", "Middle tone", "High tone"), Host.rowTitles(third));
    }

    private List<Intent> listen(String prefix) {
        // Filled on the main looper as LocalBroadcastManager delivers, so it only changes during
        // Host.idle.
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        // Only this manager's five broadcasts are matched, so receivers left registered for other
        // prefixes do not see them.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static String last(List<Intent> received) {
        // Formats the latest broadcast as its last action segment, STATUS and PLAYLIST_ID, for
        // example "ERROR ERROR_LOADING null" when the error carries no id; it throws if nothing
        // arrived.
        Intent intent = received.get(received.size() - 1);
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    }

    @Test
    public void missingFilenameAndMissingPlaylistAreErrors() {
        String prefix = Audio585994_PlaylistManager.getActionPrefix();
        List<Intent> received = listen(prefix);
        // Clears the manager's static playlist so nothing is left over from another test.
        Audio585994_PlaylistManager.setCurrentPlaylist(null);

        // LOAD without a FILENAME extra fails with ERROR_LOADING.
        Host.runIntentService(Audio585994_PlaylistManager.class.getName(), new Intent(prefix + "action.LOAD"));
        Host.idle();
        assertEquals("ERROR ERROR_LOADING null", last(received));

        // EXPAND with no current playlist fails with ERROR_EXPANDING.
        Host.runIntentService(Audio585994_PlaylistManager.class.getName(), new Intent(prefix + "action.EXPAND"));
        Host.idle();
        assertEquals("ERROR ERROR_EXPANDING null", last(received));
    }

    @Test
    public void otherManagerExpandsSavesAndLoadsByIntent() {
        String prefix = Audio586004_PlaylistManager.getActionPrefix();
        String manager = Audio586004_PlaylistManager.class.getName();
        List<Intent> received = listen(prefix);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(host.app);
        exp.path = "Audio585994/playlist_0";
        // A playlist with only its path set; EXPAND fills it from the four resource arrays.
        Audio586004_PlaylistManager.setCurrentPlaylist(exp.build());

        Host.runIntentService(manager, new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio585994_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio585994_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio585994_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio585994_track_types)
                .putExtra(EXTRA + "FILENAME", "other.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.idle();
        // The final broadcast after expanding with SAVE_AFTER_EXPANDING is PLAYLIST_SAVED, which
        // carries neither status nor id.
        assertEquals("PLAYLIST_SAVED null null", last(received));
        assertEquals(4, Audio586004_PlaylistManager.getCurrentPlaylist().size());

        Audio586004_PlaylistManager.setCurrentPlaylist(null);
        // With the static playlist cleared, the four tracks, High tone last, and the id can only
        // come from other.json.
        Host.runIntentService(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "other.json"));
        Host.idle();
        assertEquals("PLAYLIST_LOADED null Audio585994/playlist_0", last(received));
        assertEquals("High tone", Audio586004_PlaylistManager.getCurrentPlaylist().getItem(3).title);
    }

    @Test
    public void cancelBeforeExpandEndsInOneCancelledError() throws Exception {
        // One playlist is shared by all four managers, so every cancelled error reports the same
        // id.
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(host.app);
        exp.path = "Audio585994/playlist_0";
        Playlist playlist = exp.build();
        Audio585994_PlaylistManager.setCurrentPlaylist(playlist);
        Audio586000_PlaylistManager.setCurrentPlaylist(playlist);
        Audio586004_PlaylistManager.setCurrentPlaylist(playlist);
        Audio586007_PlaylistManager.setCurrentPlaylist(playlist);
        for (Class<? extends IntentService> manager : Arrays.asList(Audio585994_PlaylistManager.class,
                Audio586000_PlaylistManager.class, Audio586004_PlaylistManager.class, Audio586007_PlaylistManager.class)) {
            // getActionPrefix is static, so it is invoked with a null target.
            String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
            List<Intent> received = listen(prefix);
            // Created but not handled yet: the EXPAND intent waits until handleIntent.
            IntentServiceController<? extends IntentService> service =
                    Robolectric.buildIntentService(manager, new Intent(prefix + "action.EXPAND")).create();
            // CANCEL reaches the service through onStartCommand before the EXPAND is handled, so
            // the expansion sees the cancel when it runs.
            service.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            service.handleIntent();
            Host.idle();
            // Exactly one broadcast: the cancelled error, and no PLAYLIST_EXPANDED; the class name
            // labels a failure.
            assertEquals(manager.getSimpleName(), 1, received.size());
            assertEquals("ERROR CANCELLED_EXPANDING Audio585994/playlist_0", last(received));
        }
    }
}
