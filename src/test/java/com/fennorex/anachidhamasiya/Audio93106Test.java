package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

/** The player screen Audio93106 with its podcast feed, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio93106Test {

    private ScreenHost host;
    private Activity screen;
    private HttpServer server;
    private final AtomicInteger feedRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The feed's server, reached through the JVM's http proxy on 127.0.0.1: each request
        // gives one episode more than the one before.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Example</title>");
            int episodes = feedRequests.incrementAndGet();
            for (int i = 1; i <= episodes; i++) {
                feed.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                        .append("</description><enclosure url=\"http://podcast.example.com/").append(i)
                        .append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            byte[] bytes = feed.append("</channel></rss>").toString().getBytes("UTF-8");
            exchange.sendResponseHeaders("/feed.xml".equals(exchange.getRequestURI().getPath()) ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        host = new ScreenHost();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        assertEquals("Podcast", list.getAdapter().getItem(3));
        shadowOf(list).performItemClick(3);
        screen = host.open(home, Audio93106.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private RecyclerView rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private String rowTitle(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void play(int row) {
        rows().getChildAt(row).performClick();
        host.settle();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void openingExpandsTheFeedAndRefreshExpandsItAgain() {
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Slow River", rowTitle(0));
        assertEquals("Episode 1", rowTitle(2));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(2, feedRequests.get());
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Episode 2", rowTitle(3));
    }

    @Test
    public void playsATappedRowAndPauses() {
        play(2);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals("Episode 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        host.tag("Audio93106/track2.wav", "Kite Flyers", "Paper", "2014");
        contextItem(6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Paper Kites", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Kite Flyers", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Paper", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2014", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void sharedDetailsPutTheAlbumFirst() {
        play(2);
        AudioItem item = host.audio.getPlaylist().getItem(2);
        item.artist = "Hosts";
        item.album = "Example";
        item.year = "2018";
        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1 (Example, Hosts, 2018) http://podcast.example.com/1.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
