/*
 * Drives the playlist screen against two local HTTP servers that answer only /7.html. One returns
 * a comma-separated status line and the other returns an ordinary page. setUp writes a three-item
 * playlist file before the activity is built so the screen starts with those rows. Each test
 * long-presses one row, picks track info, and reads the dialog's text rows, with hidden rows read
 * as null. AsyncTask work runs inline, and Host.idle follows each click before ShadowDialog is
 * read. The bad server's request counter checks that a link whose page held no status line is
 * recorded in lastBadHtml and not fetched again.
 */
package com.mivorio.dev622020.app1024791;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info through the screen's context menu: a stream's 7.html status line, an asset without
 * metadata, and a link whose page is not a status line.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer good;
    private HttpServer bad;
    /**
     * Counts requests to the bad server only. The good server gets its own counter, which is never
     * read.
     */
    private final AtomicInteger badAsks = new AtomicInteger();
    private Audio585994 screen;

    @Before
    public void setUp() throws Exception {
        // The expected dialog reads this body as 12 listeners, 40 peak, 100 maximum, 9 unique and
        // 128 kbps, with the second field 1 shown as "Stream is online". The rest of the text,
        // including its own comma, is read as the song title.
        good = serve("<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>", new AtomicInteger());
        bad = serve("<html><body><h1>It works!</h1></body></html>", badAsks);
        // run the info tasks' background work in place, so the test needs no waiting
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host host = new Host();
        // Both servers bind port 0, so each URI embeds the port the system actually chose. Rows 0,
        // 1 and 2 are the good stream, a local asset and the bad stream.
        String items = item("http://127.0.0.1:" + good.getAddress().getPort() + "/;", "Radio One", "Local radio", "stream")
                + "," + item("intro.wav", "Intro", "The intro", "asset")
                + "," + item("http://127.0.0.1:" + bad.getAddress().getPort() + "/live", "Radio Two", "", "stream");
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio585994/playlist_0\","
                + "\"folder\":\"Audio585994/playlist_0\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\","
                + "\"advanceMode\":\"AUTOMATIC\",\"items\":[" + items + "]}";
        // The file must be written before buildActivity, because the activity is created after
        // this step.
        Files.write(new File(host.app.getFilesDir(), "Audio585994_playlist.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
        screen = Robolectric.buildActivity(Audio585994.class).setup().get();
        host.deliver();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the servers at once, without waiting for open exchanges.
        good.stop(0);
        bad.stop(0);
    }

    @Test
    public void streamShowsItsStatusLine() {
        Dialog info = trackInfo(0);
        // The title row joins the item title and the song from the status line with a blank line
        // between them.
        assertEquals("Radio One\n\nArtist - Song, Live", row(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", row(info, R.id.shoutcast_text));
        assertEquals("Local radio", row(info, R.id.description_text));
        assertNull(row(info, R.id.artist_text));
        assertNull(row(info, R.id.album_text));
        assertNull(row(info, R.id.year_text));
        // Stays null because the good page parsed as a status line.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void assetWithoutMetadataShowsTitleAndDescription() {
        Dialog info = trackInfo(1);
        assertEquals("Intro", row(info, R.id.title_text));
        assertEquals("The intro", row(info, R.id.description_text));
        assertNull(row(info, R.id.shoutcast_text));
        assertNull(row(info, R.id.artist_text));
    }

    @Test
    public void secondRowInTheSameScreenShowsItsOwnInfo() {
        ((AlertDialog) trackInfo(0)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Dialog info = trackInfo(1);
        assertEquals("Intro", row(info, R.id.title_text));
        assertEquals("The intro", row(info, R.id.description_text));
    }

    @Test
    public void badHtmlLinkIsNotAskedTwice() {
        String link = "http://127.0.0.1:" + bad.getAddress().getPort() + "/live";
        Dialog info = trackInfo(2);
        assertEquals("Radio Two", row(info, R.id.title_text));
        assertNull(row(info, R.id.shoutcast_text));
        // Holds the playlist item's URI, not the /7.html address that was fetched.
        assertEquals(link, screen.lastBadHtml);
        ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        info = trackInfo(2);
        assertEquals("Radio Two", row(info, R.id.title_text));
        // Still 1 after reopening, so the second dialog was built without another request to the
        // bad server.
        assertEquals(1, badAsks.get());
    }

    /** Long-presses a row and picks "Track info" in its context menu; returns the info dialog. */
    private Dialog trackInfo(int index) {
        Host.pick(screen, index, R.string.audio_context_menu_track_info);
        Host.idle();
        // Returns the most recently shown dialog, so if no new one opened, an older dialog would
        // be returned instead.
        return ShadowDialog.getLatestDialog();
    }

    /** A row's text, or null when the row is hidden. */
    private static String row(Dialog dialog, int id) {
        // Every id passed in must exist in the dialog layout; otherwise view is null and the next
        // line throws.
        TextView view = (TextView) dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String item(String uri, String title, String description, String type) {
        // Values go into the JSON unescaped, so they must not contain quotes or backslashes.
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"" + description
                + "\",\"type\":\"" + type + "\"}";
    }

    /** Serves the body as /7.html on 127.0.0.1, counting the requests. */
    private static HttpServer serve(String body, AtomicInteger asks) throws Exception {
        // A backlog of 0 lets the system choose its default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The count rises before any reply is sent, so it counts requests even if the response
            // later fails.
            asks.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
