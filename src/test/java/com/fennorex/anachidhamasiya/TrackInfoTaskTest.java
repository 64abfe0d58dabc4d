/*
 * Runs the track-info tasks and gathers what they report into results, in order. HtmlInfoTask
 * fetches a status page from a small local HTTP server. AssetInfoTask and LocalFileInfoTask read
 * tags given in advance to Robolectric's metadata retriever shadow. setUp makes AsyncTask work run
 * on the calling thread, so each execute finishes its background step at once. Idling the main
 * looper then delivers the results to the listeners.
 */
package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The tasks behind the track-info dialog; the host gives the files' tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends here, so an entry's index shows the order in which the calls arrived.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Records resolved metadata as the object itself and each path update as the path, a space and
     * the code, for example the stream URL followed by " -1".
     */
    private final HtmlInfoTask.PlayerListener statusListener = new HtmlInfoTask.PlayerListener() {
        @Override
        public void onAudioResolved(ShoutcastMetadata audio) {
            results.add(audio);
        }

        @Override
        public void onPathUpdated(String newPath, int whichPath) {
            results.add(newPath + " " + whichPath);
        }
    };

    /**
     * Starts a server on a free port that answers with the body for any request. The status is 200
     * only when the request path equals path, otherwise 404. The returned URL ends in /live, so
     * the task must find the status page path by itself.
     */
    private String serve(String path, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals(exchange.getRequestURI().getPath()) ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void aStatusPageGivesItsNumbersAndSongTitle() throws Exception {
        // The first six numbers map in order to current listeners, status, peak, max, unique
        // listeners and bitrate. Everything after the sixth comma, commas included, is the song
        // title.
        String stream = serve("/7.html", "<html><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        new HtmlInfoTask(statusListener).execute(stream);
        shadowOf(Looper.getMainLooper()).idle();
        ShoutcastMetadata metadata = (ShoutcastMetadata) results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void aServerWithoutAStatusPageGivesTheErrorAndNone() throws Exception {
        String stream = serve("/other.html", "");
        new HtmlInfoTask(statusListener).execute(stream);
        shadowOf(Looper.getMainLooper()).idle();
        // With no page at /7.html, the task reports the stream with code -1 and then none().
        assertEquals(stream + " -1", results.get(0));
        // none() is one shared instance, so identity is checked.
        assertSame(ShoutcastMetadata.none(), results.get(1));
    }

    @Test
    public void aPageThatIsNotAStatusPageGivesTheBadPageError() throws Exception {
        String stream = serve("/7.html", "<html><body>Welcome</body></html>");
        new HtmlInfoTask(statusListener).execute(stream);
        shadowOf(Looper.getMainLooper()).idle();
        // A page without the numbers gives code -3, then none().
        assertEquals(stream + " -3", results.get(0));
        assertSame(ShoutcastMetadata.none(), results.get(1));
    }

    @Test
    public void anAssetAndALocalFileGiveTheirTags() throws Exception {
        // Keys descriptor-based sources as "asset@" plus the offset, so the source built here
        // matches the one the task builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio93103/track1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        // The local file is keyed by its path and given only an artist.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");

        // Both tasks run inline, so the asset's info is the first result and the file's the
        // second.
        new AssetInfoTask(results::add).execute(asset);
        new LocalFileInfoTask(results::add).execute("/sdcard/song.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo assetInfo = (TrackInfo) results.get(0);
        assertEquals("Tone Band", assetInfo.artist);
        assertEquals("Tones", assetInfo.album);
        assertEquals("2017", assetInfo.year);
        TrackInfo fileInfo = (TrackInfo) results.get(1);
        assertEquals("Singer", fileInfo.artist);
        // A tag the file lacks is empty.
        assertEquals("", fileInfo.album);
        assertEquals("", fileInfo.year);
    }
}
