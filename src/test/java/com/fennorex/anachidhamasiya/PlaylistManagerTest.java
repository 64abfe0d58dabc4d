package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers, driven with the intents that the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * This is the extra-key prefix shared by the managers, for example EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.fennorex.anachidhamasiya.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandSavesAndLoadGivesThePlaylistBack() {
        // Expansion starts from the playlist set here, and the result is read back through
        // getCurrentPlaylist.
        Audio93103_PlaylistManager.setCurrentPlaylist(skeleton("Audio93103"));
        Audio93103_PlaylistManager manager = Robolectric.buildService(Audio93103_PlaylistManager.class).create().get();
        Intent expand = expandIntent("Audio93103", R.array.Audio93103_track_files, R.array.Audio93103_track_titles,
                R.array.Audio93103_track_descriptions, R.array.Audio93103_track_types);
        // With SAVE_AFTER_EXPANDING set, this one call both expands and saves, which gives both
        // broadcasts and the SAVED status.
        manager.onHandleIntent(expand);

        assertNotNull(lastBroadcast("Audio93103", "PLAYLIST_EXPANDED"));
        assertNotNull(lastBroadcast("Audio93103", "PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio93103_PlaylistManager.getStatus(app));
        Playlist expanded = Audio93103_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("track1.wav", expanded.getItem(0).uri);
        assertEquals("Low Tide", expanded.getItem(1).title);
        assertEquals("Audio93103", expanded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertTrue(app.getFileStreamPath("Audio93103_playlist.json").exists());

        // Clearing the current playlist makes sure the playlist checked below comes from the file,
        // not from memory.
        Audio93103_PlaylistManager.setCurrentPlaylist(null);
        // The maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. The file was just
        // written, so it counts as FRESH.
        manager.onHandleIntent(loadIntent("Audio93103", 24L * 60 * 60 * 1000));
        assertNotNull(lastBroadcast("Audio93103", "PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, Audio93103_PlaylistManager.getStatus(app));
        Playlist loaded = Audio93103_PlaylistManager.getCurrentPlaylist();
        // Apart from matches, the description, the repeat mode and the asset flag must also
        // survive the JSON round trip.
        assertTrue(loaded.matches(expanded));
        assertEquals(2, loaded.size());
        assertEquals("A one-second tone in C.", loaded.getItem(1).description);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(0).isAsset());
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        Audio93104_PlaylistManager manager = Robolectric.buildService(Audio93104_PlaylistManager.class).create().get();
        // No Audio93104 file is written in this test, so LOAD reports NOT_FOUND in the STATUS
        // extra and through readStatus.
        manager.onHandleIntent(loadIntent("Audio93104", 24L * 60 * 60 * 1000));
        Intent notLoaded = lastBroadcast("Audio93104", "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio93104_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        Playlist playlist = skeleton("Audio93105");
        // The playlist file is written directly through PlaylistLoader, with no manager involved.
        new Playlist.PlaylistLoader(playlist).write(app, "Audio93105_playlist.json");
        File file = app.getFileStreamPath("Audio93105_playlist.json");
        // Back-dating the file by two days puts it past the one-day maximum age, and a failed
        // setLastModified fails the test.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));

        Audio93105_PlaylistManager manager = Robolectric.buildService(Audio93105_PlaylistManager.class).create().get();
        manager.onHandleIntent(loadIntent("Audio93105", 24L * 60 * 60 * 1000));
        assertEquals("STALE", lastBroadcast("Audio93105", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A max age of zero turns the check off.
        manager.onHandleIntent(loadIntent("Audio93105", 0));
        assertNotNull(lastBroadcast("Audio93105", "PLAYLIST_LOADED"));
    }

    @Test
    public void aPodcastFeedExpandsIntoItsEpisodes() throws Exception {
        // Port 0 picks a free port, which the proxy port property then names.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://podcast.example.com/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description>"
                    + "<enclosure url=\"http://podcast.example.com/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            // Only /feed.xml answers 200, and every other path gets a 404.
            exchange.sendResponseHeaders("/feed.xml".equals(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These properties send the feed URL's host to the local server, whatever name the URL
        // uses.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Audio93106_PlaylistManager.setPlaylist(skeleton("Audio93106"));
            Audio93106_PlaylistManager manager = Robolectric.buildService(Audio93106_PlaylistManager.class).create().get();
            manager.onHandleIntent(expandIntent("Audio93106", R.array.Audio93106_track_files, R.array.Audio93106_track_titles,
                    R.array.Audio93106_track_descriptions, R.array.Audio93106_track_types));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        assertNotNull(lastBroadcast("Audio93106", "PLAYLIST_EXPANDED"));
        Playlist playlist = Audio93106_PlaylistManager.getPlaylist();
        // The count is 4: two entries come before the feed, then the two episodes at indexes 2 and
        // 3.
        assertEquals(4, playlist.size());
        assertEquals("http://podcast.example.com/1.mp3", playlist.getItem(2).uri);
        assertEquals("Episode 2", playlist.getItem(3).title);
        assertEquals("Second", playlist.getItem(3).description);
        // An episode built from an enclosure URL is expected to be downloadable.
        assertTrue(playlist.getItem(3).isDownloadable());
    }

    @Test
    public void aFeedThatCannotBeFetchedAddsNoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio93106/list", "List");
        // The feed URL names a local port no server in this test listens on, so only the asset
        // entry survives, and the failure adds no tracks without throwing.
        Playlist playlist = expander.expand(new String[] {"a.wav", "http://127.0.0.1:9/none.xml"}, new String[] {"A", "Feed"},
                new String[] {"", ""}, new String[] {"ASSET", "PODCAST"}).build();
        assertEquals(1, playlist.size());
    }

    @Test
    public void cancelGivesCancelledLoading() throws Exception {
        // The file exists, so LOAD would find it; the pending cancel is what decides the outcome.
        new Playlist.PlaylistLoader(skeleton("Audio93104")).write(app, "Audio93104_playlist.json");
        Intent cancel = new Intent("com.fennorex.anachidhamasiya.Audio93104.PlaylistManager.action.CANCEL", null, app,
                Audio93104_PlaylistManager.class);
        // startCommand delivers CANCEL through onStartCommand before LOAD is handled, so the
        // cancel is already pending when loading starts.
        Audio93104_PlaylistManager manager = Robolectric.buildService(Audio93104_PlaylistManager.class, cancel)
                .create().startCommand(0, 1).get();
        // A maximum age of 0 turns the age check off, so the file's age plays no part here.
        manager.onHandleIntent(loadIntent("Audio93104", 0));
        assertEquals("CANCELLED_LOADING", lastBroadcast("Audio93104", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio93104_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelBeforeExpandSendsOneCancelledError() {
        Audio93106_PlaylistManager.setPlaylist(skeleton("Audio93106"));
        Intent cancel = new Intent(Audio93106_PlaylistManager.PLAYLIST_MANAGER_CANCEL, null, app, Audio93106_PlaylistManager.class);
        Audio93106_PlaylistManager manager = Robolectric.buildService(Audio93106_PlaylistManager.class, cancel)
                .create().startCommand(0, 1).get();
        manager.onHandleIntent(expandIntent("Audio93106", R.array.Audio93106_track_files, R.array.Audio93106_track_titles,
                R.array.Audio93106_track_descriptions, R.array.Audio93106_track_types));
        // This counts every ERROR broadcast rather than only the newest, so a duplicate error
        // would fail the test.
        int errors = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (Audio93106_PlaylistManager.PLAYLIST_MANAGER_BROADCAST_ERROR.equals(sent.getAction())) {
                errors++;
            }
        }
        assertEquals(1, errors);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio93106_PlaylistManager.readStatus(app));
    }

    /** The skeleton a screen hands its manager before EXPAND. */
    private Playlist skeleton(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops the first five characters, so "Audio93106" gives a path ending in
        // "_93106".
        expander.path = screen + "/playlist_523837_550641_" + screen.substring(5);
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The owner is the screen's fully qualified class name.
        expander.ownerClassName = "com.fennorex.anachidhamasiya." + screen;
        return expander.build();
    }

    private Intent expandIntent(String screen, int files, int titles, int descriptions, int types) {
        Intent intent = new Intent("com.fennorex.anachidhamasiya." + screen + ".PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        // The file "<screen>_playlist.json" is the one the tests look for in the app's files
        // directory.
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // With this flag, one EXPAND intent also saves the result.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(String screen, long maxAge) {
        Intent intent = new Intent("com.fennorex.anachidhamasiya." + screen + ".PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // The maximum age is in milliseconds, and 0 turns the age check off.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Intent lastBroadcast(String screen, String event) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            // The action is built from the screen and event names. The search runs from the end so
            // the newest match wins, and it returns null when nothing matches.
            if (("com.fennorex.anachidhamasiya." + screen + ".PlaylistManager.broadcast." + event).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
