/*
 * Tests the Audio93106 player screen against a local HTTP server that serves an RSS feed, where
 * each fetch returns one more episode than the fetch before. setUp starts the server, points the
 * JVM's http proxy properties at it and opens the screen from the home screen through ScreenHost.
 * tearDown clears those properties and stops the server. The tests read list rows, tap rows, pick
 * context items and recreate the activity from saved state, using ScreenHost helpers for settling
 * and shared checks. The feedRequests counter is written by the server handler and read by the
 * refresh test.
 */
package com.fennorex.anachidhamasiya;

import static com.fennorex.anachidhamasiya.ScreenHost.rows;
import static com.fennorex.anachidhamasiya.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The player screen Audio93106 with its podcast feed, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio93106Test {

    private ScreenHost host;
    private Activity screen;
    private HttpServer server;
    /**
     * The handler uses this counter as the episode count of each response, and the refresh test
     * reads it to confirm that a second fetch happened.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The feed's server, reached through the JVM's http proxy on 127.0.0.1: each request
        // gives one episode more than the one before.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Example</title>");
            // The first request gets Episode 1 only, the second gets Episodes 1 and 2, and so on.
            int episodes = feedRequests.incrementAndGet();
            for (int i = 1; i <= episodes; i++) {
                feed.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                        .append("</description><enclosure url=\"http://podcast.example.com/").append(i)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            byte[] bytes = feed.append("</channel></rss>").toString().getBytes("UTF-8");
            // Any path other than /feed.xml gets a 404 with the same body, sent with its exact
            // length.
            exchange.sendResponseHeaders("/feed.xml".equals(exchange.getRequestURI().getPath()) ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Java's default proxy selector reads these properties, so plain http requests made
        // through it reach this server whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        host = new ScreenHost();
        // The screen opens here, so by the time each test body runs the feed has already been
        // fetched once.
        screen = host.openFromHome(3, "Podcast", Audio93106.class);
    }

    @After
    public void tearDown() {
        // Clearing the properties keeps later tests in the same JVM from routing http through a
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }





    @Test
    public void openingExpandsTheFeedAndRefreshExpandsItAgain() {
        // Three rows after opening: row 0 is "Slow River", and the single episode from the first
        // fetch sits at index 2.
        assertEquals(3, rows(screen).getAdapter().getItemCount());
        assertEquals("Slow River", text(rows(screen).getChildAt(0), R.id.row_title));
        assertEquals("Episode 1", text(rows(screen).getChildAt(2), R.id.row_title));

        // Refresh fetches the feed a second time, and the server now sends two episodes, so the
        // count goes from 3 to 4 and Episode 2 lands at index 3.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(2, feedRequests.get());
        assertEquals(4, rows(screen).getAdapter().getItemCount());
        assertEquals("Episode 2", text(rows(screen).getChildAt(3), R.id.row_title));
    }

    @Test
    public void playsATappedRowAndPauses() {
        // Row 2 is the first feed episode, whose source is an http URL, so the player is expected
        // to be streaming rather than playing a local file.
        host.checkPlaysAndPauses(screen, 2, "Episode 1");
        assertTrue(host.audio.isStreaming());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Row 1 is the bundled asset track2.wav, whose tags are expected to show "Paper Kites".
        host.checkTrackInfoTags(screen, 1, "Audio93106/track2.wav", "Paper Kites");
    }

    @Test
    public void trackInfoOfAnAssetOutlivesRecreationBeforeTheListLoads() {
        // The context item is built by hand and passed straight to onContextItemSelected, so track
        // info is asked for before the list has loaded.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        Bundle state = new Bundle();
        // This saves the activity's state the way Android does before it recreates an activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        // The showing progress dialog, as Android saves its managed dialogs.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        // This builds a fresh activity with the same intent and the saved state; setup runs create
        // through resume with that state.
        Activity again = Robolectric.buildActivity(Audio93106.class, screen.getIntent()).setup(state).get();
        host.settle();
        assertEquals("Paper Kites", text(shadowOf(again).getDialogById(Audio93106.DIALOG_TRACK_INFO), R.id.title_text));
    }

    @Test
    public void sharedDetailsPutTheAlbumFirst() {
        host.tap(screen, 2);
        // After the tap, the tags of playlist item 2 are set directly on the service's item, so
        // the share text is built from these values.
        AudioItem item = host.audio.getPlaylist().getItem(2);
        item.artist = "Hosts";
        item.album = "Example";
        item.year = "2018";
        host.contextItem(screen, 4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Expected order: title, then album, artist and year in brackets, then the source URL.
        assertEquals("Listening to Episode 1 (Example, Hosts, 2018) http://podcast.example.com/1.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
