/*
 * Each test builds a fresh AudioCacheService with Robolectric, selects a named cache file and
 * sends commands as intents through startCommand. It then runs the helper IntentServices the
 * service started, one at a time, with deliver. Remote files come from an HttpServer on a free
 * local port, whose handler records the Accept header of the last request. Assertions read the
 * service's cache items, the files on disk and the cache file read back with
 * AudioCacheMap.readFrom. tearDown destroys the controller and stops the server, so neither
 * carries over into the next test.
 */
package com.mivorio.dev622020.app1024791;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

/**
 * Drives AudioCacheService as the host would: commands through startCommand, the helper services
 * it starts delivered with buildIntentService, downloads from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev622020.app1024791.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private HttpServer server;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;

    /** LocalBroadcastManager is a singleton that outlives a test: each test starts a new one. */
    @Before
    public void newBroadcastManager() throws Exception {
        // Clears the private static field through reflection, so the next getInstance builds a
        // manager without receivers left over from earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        // Null when a test already destroyed and cleared the controller itself, as
        // savedCacheLoadsBackTheSameItems does.
        if (controller != null) {
            controller.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(String path, String type, byte[] body) throws Exception {
        // Created once per test on port 0 so the system picks a free port; later calls only add
        // paths to the same server.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", type);
            // Every request to the path gets the same body, with a length that matches it exactly.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startService(String cacheFile) {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Selected before any command is sent, so every command works on this cache file.
        controller.get().selectCache(cacheFile);
        return controller.get();
    }

    private void command(String action, String url) {
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
    }

    /** Runs the next recorded start of the helper service, skipping starts of other services. */
    private void deliver(Class<? extends IntentService> helper) {
        Intent i;
        // getNextStartedService takes each intent off Robolectric's queue, so the starts of other
        // services skipped here are used up too.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(helper.getName())) {
                // handleIntent runs the helper's work on the test thread. The main looper is then
                // idled so the results it posted, such as broadcasts, are delivered before the
                // assertions.
                Robolectric.buildIntentService(helper, i).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the queue runs out without a start of the wanted helper.
        fail(helper.getSimpleName() + " was not started");
    }

    @Test
    public void downloadEndsDownloadedWithFileOnDiskAndAutoplaySent() throws Exception {
        byte[] audio = new byte[50000];
        // Seeded, so the same 50000 bytes are served and compared on every run.
        new Random(7).nextBytes(audio);
        String url = serve("/song.mp3", "audio/mpeg", audio);
        AudioCacheService service = startService("download.dat");
        // The test watches for this action among the sent broadcasts to see that autoplay
        // happened.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        deliver(FileDownloader.class);

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The downloader is expected to ask the server for audio content.
        assertEquals("audio/*", acceptHeader);
        File file = new File(service.getCacheFilePath(item.fileName));
        // Looking up the path by URL and by the item's file name must give the same file.
        assertEquals(service.getFilePath(url), file.getPath());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        // The last finished download saves the cache; the saved file holds the item as DOWNLOADED.
        deliver(AudioCacheSaver.class);
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("download.dat"), 10);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
        assertEquals(file.getPath(), saved.getFilePath(url));
    }

    @Test
    public void askingForACachedFileLetsTheNextDownloadSaveAndLeaveTheForeground() throws Exception {
        String first = serve("/one.mp3", "audio/mpeg", new byte[]{1});
        String second = serve("/two.mp3", "audio/mpeg", new byte[]{2});
        AudioCacheService service = startService("again.dat");
        command("DOWNLOAD", first);
        deliver(FileDownloader.class);
        deliver(AudioCacheSaver.class);
        // The first URL is already downloaded at this point; the test expects the following
        // download of the second URL to still save the cache and end the foreground state.
        command("DOWNLOAD", first);
        command("DOWNLOAD", second);
        deliver(FileDownloader.class);

        deliver(AudioCacheSaver.class);
        AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("again.dat"), 10);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(second));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void entriesRecordedBeforeTheFirstSelectionStay() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // Recorded before any cache is selected, to check that the later selection keeps it.
        service.setStatus("http://h/early.mp3", CacheItem.CacheStatus.QUEUED);
        service.selectCache("first.dat");
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("http://h/early.mp3").state);
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() throws Exception {
        // The server answers with an HTML page rather than audio; the download must end in ERROR
        // and leave no file behind.
        String url = serve("/login", "text/html; charset=utf-8", "<html>Sign in</html>".getBytes());
        AudioCacheService service = startService("html.dat");
        command("DOWNLOAD", url);
        deliver(FileDownloader.class);

        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void savedCacheLoadsBackTheSameItems() {
        AudioCacheService first = startService("saved.dat");
        first.setStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        first.setPinned("http://h/a.mp3", true);
        // Progress 40 and PAUSED are stored together, so the reload can check that both survive.
        first.setProgressAndStatus("http://h/b.mp3", 40, CacheItem.CacheStatus.PAUSED);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        deliver(AudioCacheSaver.class);
        controller.destroy();
        controller = null;
        // Forget the map in memory, so the next service has to read the file.
        AudioCacheService.registerCacheMap("saved.dat", null);

        AudioCacheService second = startService("saved.dat");
        // The second service gets its items back only through the loader it started.
        deliver(AudioCacheLoader.class);
        CacheItem a = second.getCacheItem("http://h/a.mp3");
        CacheItem b = second.getCacheItem("http://h/b.mp3");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.state);
        assertTrue(a.cached);
        assertEquals(CacheItem.CacheStatus.PAUSED, b.state);
        assertEquals(40, b.progress);
        assertFalse(b.cached);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        // With this executor, AsyncTask background work runs on the calling thread, so file
        // deletion is done before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = startService("delete.dat");
        String url = "http://h/c.mp3";
        // findCacheMap returns the map the service selected, so the file path is recorded where
        // the service looks.
        File file = writeCacheFile(AudioCacheService.findCacheMap("delete.dat"), url);
        service.setPinned(url, true);
        service.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

        command("DELETE", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url).state);
        assertFalse(service.getCacheItem(url).cached);
    }

    @Test
    public void fullMapEvictsTheOldestUnpinnedItemAndDeletesItsFile() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StringBuilder deleted = new StringBuilder();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.append(key).append(ok));
        File pinned = writeCacheFile(map, "http://h/pinned.mp3");
        map.setPinned("http://h/pinned.mp3", true);
        File old = writeCacheFile(map, "http://h/old.mp3");
        // The third key added to the map; old.mp3 is the only entry it can evict, because
        // pinned.mp3 is pinned.
        map.setStatus("http://h/new.mp3", CacheItem.CacheStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(map.hasItem("http://h/old.mp3"));
        assertFalse(old.exists());
        assertEquals("http://h/old.mp3true", deleted.toString());
        assertTrue(map.hasItem("http://h/pinned.mp3") && pinned.exists());
    }

    @Test
    public void mergeAndDeleteFoldsTheOldCacheFileIntoTheCurrentOne() throws Exception {
        // Built and written without the service, so the old file exists before the current cache
        // is selected.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://h/old.mp3", CacheItem.CacheStatus.DOWNLOADED);
        old.writeTo(app.getFileStreamPath("old.dat"));
        AudioCacheService service = startService("current.dat");
        service.setStatus("http://h/now.mp3", CacheItem.CacheStatus.QUEUED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        service.mergeAndDelete("old.dat");
        // The merge is expected to start AudioCacheLoader twice, and both runs happen before the
        // entries are checked.
        deliver(AudioCacheLoader.class);
        deliver(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem("http://h/old.mp3").state);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem("http://h/now.mp3").state);
        // After the merge, the old cache file is gone from the app's files folder.
        assertFalse(app.getFileStreamPath("old.dat").exists());
    }

    @Test
    public void startedScreenSelectsTheSharedCacheAndSyncsItsTracks() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A track recorded as downloaded whose file is gone.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setStatus("intro.wav", CacheItem.CacheStatus.DOWNLOADED);
        // Registered under this name, the map is the one the screen's service uses, with no file
        // read.
        AudioCacheService.registerCacheMap("audio_cache.dat", shared);
        Host host = new Host();
        // Kept in controller so tearDown destroys the host's service.
        controller = host.cache;
        ActivityController<Audio585994> screen = Robolectric.buildActivity(Audio585994.class).setup();
        host.deliver();
        assertTrue(host.cache.get().hasCacheItem("intro.wav"));

        // The playlist comes from its manager after the first binding; the next start syncs it.
        screen.pause().stop().restart();
        host.deliver();
        // The sync finds no file for the DOWNLOADED entry and sets it back to READY.
        assertEquals(CacheItem.CacheStatus.READY, shared.getStatus("intro.wav"));
    }

    @Test
    public void rowMenuDownloadsAndDeletesTheCachedFile() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = serve("/song.wav", "audio/x-wav", new byte[]{1, 2, 3});
        // Writes the screen's playlist file before the screen starts: one remote item pointing at
        // the local server, stamped with the current time.
        Files.write(app.getFileStreamPath("Audio585994_playlist.json").toPath(), ("{\"timestamp\": " + System.currentTimeMillis()
                + ", \"id\": \"Audio585994/playlist_0\", \"shuffleMode\": \"SEQUENTIAL\", \"repeatMode\": \"OFF\","
                + " \"advanceMode\": \"AUTOMATIC\", \"items\": [{\"uri\": \"" + url + "\", \"title\": \"Song\", \"type\": \"REMOTE\"}]}").getBytes("UTF-8"));
        Host host = new Host();
        controller = host.cache;
        Audio585994 screen = Robolectric.buildActivity(Audio585994.class).setup().get();
        host.deliver();

        // Chooses the download entry from the first row's context menu; pick must return true for
        // the test to go on.
        assertTrue(Host.pick(screen, 0, R.string.audio_context_menu_download));
        deliver(FileDownloader.class);
        File file = new File(host.cache.get().getCacheFilePath(host.cache.get().getCacheItem(url).fileName));
        assertTrue(file.exists());
        assertTrue(Host.pick(screen, 0, R.string.audio_context_menu_delete_cached_file));
        Host.idle();
        assertFalse(file.exists());
    }

    private static File writeCacheFile(AudioCacheMap map, String url) throws Exception {
        // The path comes from the map's own generateFilePath. Its parent folders are made because
        // they may not exist yet in a fresh test.
        File file = new File(map.generateFilePath(url));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Recording the path ties the one-byte file to the URL, so eviction and deletion apply to
        // it.
        map.setFilePath(url, file.getPath());
        return file;
    }
}
