/*
 * Tests the audio cache service by sending it action intents and calling its public methods, with
 * a local HTTP server standing in for remote files. Robolectric does not run started services by
 * itself, so runStartedServices acts as the host. It takes each started-service intent in turn,
 * gets one instance per service class through host, and calls onStartCommand or onHandleIntent,
 * idling the main looper between steps. broadcast finds the newest broadcast of a given event, and
 * the tests then check the file on disk and the cache item's state. Two latches hold a /slow
 * response open so that one test can cancel a download while it is running.
 */
package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.fennorex.anachidhamasiya.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache service, used through its intents and public methods, with a file server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * This is the shared prefix of every extra key, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.fennorex.anachidhamasiya.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one instance per service class, so state a worker service keeps lasts across every
     * intent handled in one test.
     */
    private final Map<Class<?>, Service> hosts = new HashMap<>();
    /**
     * The server counts this down once the first half of a /slow response has been flushed, which
     * tells the test that the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * This holds a /slow response open until the test releases it or 10 seconds pass.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type depends only on the path's ending: paths ending in .mp3 are audio,
            // and every other path is HTML, which the error test relies on.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // A length of 0 makes HttpServer send a chunked body, so the client can't know the
            // size in advance and the body can be written in two parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Every response starts with 20000 zero bytes, which is the file size the download
                // test expects.
                out.write(new byte[20000]);
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowStarted.countDown();
                    // The handler waits for the release or for 10 seconds, whichever comes first,
                    // then sends 20000 more bytes.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(new byte[20000]);
                }
            } catch (InterruptedException e) {
                // This restores the interrupt flag on the server's handler thread.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service is only created, not started; the tests deliver each command through
        // onStartCommand themselves.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // This makes AsyncTask background work run on the calling thread, so it finishes inside
        // the command or handler call that queued it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Releasing a waiting /slow response keeps its handler thread from staying blocked until
        // the 10 second timeout.
        slowRelease.countDown();
        server.stop(0);
    }

    /** The host's part: runs the services that were started, then delivers their broadcasts, until none is left. */
    private void runStartedServices() {
        // This first idle runs main-thread work queued by the command, which may start more
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while one intent is handled are picked up by later passes, and the loop
        // ends once the started-service queue is empty.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            Service host = host(next);
            // Intents with an action go through onStartCommand; intents without one go straight to
            // a worker's onHandleIntent, and the last branch assumes any other class is
            // AudioCacheSaver.
            if (next.getAction() != null) {
                host.onStartCommand(next, 0, 1);
            } else if (host instanceof FileDownloader) {
                ((FileDownloader) host).onHandleIntent(next);
            } else if (host instanceof AudioCacheLoader) {
                ((AudioCacheLoader) host).onHandleIntent(next);
            } else {
                ((AudioCacheSaver) host).onHandleIntent(next);
            }
            // Idling after each intent delivers its broadcasts and main-thread callbacks before
            // the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Service host(Intent intent) {
        try {
            // The service class comes from the intent's component, and an unknown class fails the
            // test as an AssertionError.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!hosts.containsKey(type)) {
                // Each service is built and created only on first use, and every later intent for
                // the same class reuses it.
                hosts.put(type, Robolectric.buildService(type).create().get());
            }
            return hosts.get(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Intent broadcast(String event) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searching from the end returns the newest match; if nothing matches the result is null,
        // so a chained getStringExtra would throw.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (("com.fennorex.anachidhamasiya.AudioCache.broadcast." + event).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent("com.fennorex.anachidhamasiya.AudioCache.action." + action, null, app, AudioCacheService.class);
        // Every command uses start id 1, and whatever it starts runs before this returns.
        service.onStartCommand(intent.putExtra(EXTRA + extra, value), 0, 1);
        runStartedServices();
    }

    private String downloaded(String name) {
        String url = base + "/" + name;
        // This returns the URL because the cache is queried by URL in every later check.
        command(cache, "DOWNLOAD", "FROM_URI", url);
        return url;
    }

    @Test
    public void downloadEndsInDownloadedWithTheFileInPlace() {
        String url = downloaded("a.mp3");
        Intent done = broadcast("DOWNLOADED");
        assertEquals(url, done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cache.getPath(url), done.getStringExtra(EXTRA + "TO_PATH"));
        // The whole 20000-byte body is expected at the cache path.
        assertEquals(20000, new File(cache.getPath(url)).length());
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.getItem(url).downloaded);
        assertTrue(cache.getPath(url).endsWith(".mp3"));
    }

    @Test
    public void anHtmlResponseEndsInError() {
        String url = downloaded("page");
        // An HTML response is reported as ERROR, with the URL in the FILE extra.
        assertEquals(url, broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheState.ERROR, cache.getStatus(url));
        assertFalse(new File(cache.getPath(url)).exists());
        // Neither the file nor a .tmp file beside it may remain.
        assertFalse(new File(cache.getPath(url) + ".tmp").exists());
    }

    @Test
    public void aFileAlreadyInTheCacheIsNotDownloadedAgain() {
        String url = downloaded("a.mp3");
        // The third argument comes back as the AUTOPLAY extra of ALREADY_IN_CACHE, and the call
        // returns true.
        assertTrue(cache.download(url, false, true));
        Intent already = broadcast("ALREADY_IN_CACHE");
        assertTrue(already.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Only the started-service queue is checked: a file that is already cached starts no
        // downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = downloaded("a.mp3");
        String path = cache.getPath(url);
        command(cache, "DELETE", "FROM_URI", url);
        assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // After DELETE the URL is no longer cached, but its status reads READY rather than
        // DOWNLOADED.
        assertFalse(cache.isCached(url));
        assertEquals(CacheState.READY, cache.getStatus(url));
    }

    @Test
    public void aSavedCacheLoadsInAFreshService() {
        String url = downloaded("a.mp3");
        command(cache, "SAVE_CACHE", "FILENAME", "Audio93103_cache.dat");
        assertEquals("Audio93103_cache.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // This second instance has downloaded nothing itself, so everything it knows after
        // LOAD_CACHE comes from the saved file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        command(fresh, "LOAD_CACHE", "FILENAME", "Audio93103_cache.dat");
        assertNotNull(broadcast("LOADED"));
        assertTrue(fresh.isCached(url));
        assertEquals(cache.getPath(url), fresh.getPath(url));
        assertEquals(CacheState.DOWNLOADED, fresh.getStatus(url));
    }

    @Test
    public void queueSaveSavesTheCurrentFileThenLoadsTheNewOne() {
        // Here no cache file is open yet, so the test only expects LOADED for the new name.
        cache.queueSave("Audio93104_cache.dat");
        runStartedServices();
        assertEquals("Audio93104_cache.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        String url = downloaded("a.mp3");

        // Clearing the broadcast list makes sure SAVED and LOADED below come from the second
        // queueSave only.
        shadowOf(app).clearBroadcastIntents();
        cache.queueSave("Audio93105_cache.dat");
        runStartedServices();
        // The second queueSave saves under the previous name (93104), then loads 93105, which
        // doesn't know the URL.
        assertEquals("Audio93104_cache.dat", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Audio93105_cache.dat", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.hasItem(url));

        // Switching back loads 93104, which was saved with the URL cached.
        cache.queueSave("Audio93104_cache.dat");
        runStartedServices();
        assertTrue(cache.isCached(url));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        cache.download(url, false, false);
        // The downloader intent is taken by hand instead of through runStartedServices, because
        // the download must run on its own thread.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = (FileDownloader) host(request);
        // The server blocks in the middle of the response, so running the handler inline would
        // block the test thread as well.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Idling delivers main-thread work posted while the download ran, before the DOWNLOADING
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(url));

        cache.cancelDownload(url);
        runStartedServices();
        // Releasing the server lets the worker's read continue so it can finish, and the join is
        // bounded at 10 seconds.
        slowRelease.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, cache.getStatus(url));
        // A cancelled download leaves no file at its cache path.
        assertFalse(new File(cache.getPath(url)).exists());
    }
}
