package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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

/** The player screen Audio93105 with its live stream, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio93105Test {

    private ScreenHost host;
    private Activity screen;
    private HttpServer server;
    private final AtomicInteger statusPageRequests = new AtomicInteger();

    @Before
    public void setUp() {
        host = new ScreenHost();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        assertEquals("Radio", list.getAdapter().getItem(2));
        shadowOf(list).performItemClick(2);
        screen = host.open(home, Audio93105.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /** The stream's server, reached through the JVM's http proxy on 127.0.0.1. */
    private void serveStatusPage(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                statusPageRequests.incrementAndGet();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private RecyclerView rows() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private void play(int row) {
        rows().getChildAt(row).performClick();
        host.settle();
    }

    private void trackInfo(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksPlaysATappedRowAndPauses() {
        assertEquals(3, rows().getAdapter().getItemCount());
        play(0);
        assertEquals("Garden Path", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        host.tag("Audio93105/track2.wav", "Wire Walkers", "High", "2015");
        trackInfo(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("High Wire", text(dialog, R.id.title_text));
        assertEquals("Wire Walkers", text(dialog, R.id.artist_text));
        assertEquals("High", text(dialog, R.id.album_text));
        assertEquals("2015", text(dialog, R.id.year_text));
    }

    @Test
    public void theLiveStreamPlaysAndItsInfoShowsTheStatusPage() throws Exception {
        play(2);
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.isStreaming());
        assertEquals("Example Radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        serveStatusPage(200, "<html><body>7,1,30,500,5,128,Night Owls - Moonrise</body></html>");
        trackInfo(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Example Radio" + separator + separator + "Night Owls - Moonrise", text(dialog, R.id.title_text));
        assertEquals("On the air" + separator + "Listeners: 7 (5 unique)" + separator + "Peak listeners: 30" + separator
                + "Maximum listeners: 500" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailingStatusPageIsNotFetchedAgain() throws Exception {
        serveStatusPage(404, "");
        trackInfo(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Example Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        trackInfo(2);
        assertEquals(1, statusPageRequests.get());
    }
}
