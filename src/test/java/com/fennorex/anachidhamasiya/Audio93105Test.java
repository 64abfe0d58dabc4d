/*
 * Drives the Audio93105 player screen, whose third row is a live stream, from home entry 2.
 * serveStatusPage starts a local HTTP server and points the JVM's http proxy properties at it, so
 * the stream's status page is answered locally; tearDown clears those properties and stops the
 * server. The counter shows how often the status page was asked for.
 */
package com.fennorex.anachidhamasiya;

import static com.fennorex.anachidhamasiya.ScreenHost.rows;
import static com.fennorex.anachidhamasiya.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The player screen Audio93105 with its live stream, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio93105Test {

    private ScreenHost host;
    private Activity screen;
    private HttpServer server;
    /**
     * Counts only requests for /7.html, not for the stream itself.
     */
    private final AtomicInteger statusPageRequests = new AtomicInteger();

    @Before
    public void setUp() {
        host = new ScreenHost();
        screen = host.openFromHome(2, "Radio", Audio93105.class);
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide, so they must not outlive this test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /** The stream's server, reached through the JVM's http proxy on 127.0.0.1. */
    private void serveStatusPage(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same answer, but only the status page is counted.
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                statusPageRequests.incrementAndGet();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The length header is the exact body size, 0 for an empty body.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Plain HTTP requests that honour these properties go to the local server whatever host
        // their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }





    @Test
    public void opensWithItsTracksPlaysATappedRowAndPauses() {
        // Three rows: two asset tracks and the stream.
        assertEquals(3, rows(screen).getAdapter().getItemCount());
        host.checkPlaysAndPauses(screen, 0, "Garden Path");
    }

    @Test
    public void stoppingEndsTheBlinkAndAPendingBinding() {
        host.checkStopEndsBlinkAndBinding(screen, 0);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        host.checkTrackInfoTags(screen, 1, "Audio93105/track2.wav", "High Wire");
    }

    @Test
    public void theLiveStreamPlaysAndItsInfoShowsTheStatusPage() throws Exception {
        host.tap(screen, 2);
        assertTrue(host.audio.isPlaying());
        // Row 2 plays as a stream, titled by its station name.
        assertTrue(host.audio.isStreaming());
        assertEquals("Example Radio", text(screen.getWindow().getDecorView(), R.id.track_title));

        // Once the tags are stripped, the fields read 7 current, status 1, 30 peak, 500 maximum, 5
        // unique, 128 kbps, and the song title.
        serveStatusPage(200, "<html><body>7,1,30,500,5,128,Night Owls - Moonrise</body></html>");
        // Context entry 6 on the stream's row opens its track info.
        host.contextItem(screen, 6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Example Radio" + separator + separator + "Night Owls - Moonrise", text(dialog, R.id.title_text));
        // Status 1 is non-zero, so the stream shows as on the air.
        assertEquals("On the air" + separator + "Listeners: 7 (5 unique)" + separator + "Peak listeners: 30" + separator
                + "Maximum listeners: 500" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailingStatusPageIsNotFetchedAgain() throws Exception {
        // A 404 with an empty body is a status page that cannot be read.
        serveStatusPage(404, "");
        host.contextItem(screen, 6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Example Radio", text(dialog, R.id.title_text));
        // Without a status page the dialog keeps the station title and hides the stream details.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();
        host.contextItem(screen, 6, 2);
        // The second open shows the failure was remembered: the status page was asked for only
        // once.
        assertEquals(1, statusPageRequests.get());
    }
}
