/*
 * Tests the playback service under Robolectric's ShadowMediaPlayer, where every data source
 * reports a 1000 ms duration and a zero preparation delay. setUp creates the service, reaches it
 * through the binder's reference the way a bound screen does, and builds the Audio93103 playlist
 * from its resource arrays. command sends an action intent, with a track index if one is given,
 * then idles the main looper so the player's callbacks and broadcasts run. states and lastExtra
 * read the recorded broadcasts. The tests cover play, pause, seek, next and previous, repeat modes
 * at a track's end, stop, and a source the player refuses.
 */
package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player service, bound and commanded as the screens do; the host gives the media info. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.fennorex.anachidhamasiya.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives a duration of 1000 ms and a preparation delay of 0 for every
        // source, which the duration and track-end tests depend on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent("com.fennorex.anachidhamasiya.audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The service is reached through onBind and the binder's serviceReference, as the screens
        // reach it.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        playlist = playlist("Audio93103", R.array.Audio93103_track_files, R.array.Audio93103_track_titles,
                R.array.Audio93103_track_descriptions, R.array.Audio93103_track_types);
    }

    /** A screen's playlist, built from its arrays as the screen builds it. */
    private Playlist playlist(String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = screen + "/playlist";
        // The path "<screen>/playlist" is handed to the expander before the resource arrays are
        // read.
        return expander.fromResources(app, files, titles, descriptions, types).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index adds no TRACK_INDEX extra, so the command acts on the service's current
        // track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the queued player callbacks and the broadcasts that follow before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This collects the STATE extra of every STATE_CHANGED broadcast, in the order they were sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.fennorex.anachidhamasiya.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private String lastExtra(String event, String extra) {
        String value = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.fennorex.anachidhamasiya.broadcast." + event).equals(intent.getAction())) {
                // String.valueOf turns any extra type, such as the int seek position, into text.
                // Each match overwrites the value, so the last broadcast wins; the result is null
                // if none matched.
                value = String.valueOf(intent.getExtras().get(EXTRA + extra));
            }
        }
        return value;
    }

    @Test
    public void playBroadcastsPreparingThenPlayingWithTheTitle() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        // Exactly these two states are expected, in this order, with nothing else broadcast.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("First Light", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("First Light", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // The 1000 comes from the media info provider set in setUp.
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void pauseSeekNextAndPreviousActOnThePlayer() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        service.seekTo(400);
        // The idle delivers the POSITION_CHANGED broadcast that the next assertions read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getCurrentPosition());
        assertEquals("400", lastExtra("POSITION_CHANGED", "SEEK_POSITION"));
        // Play of the paused track resumes it where it was.
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getCurrentPosition());

        command(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Low Tide", service.getNowPlayingText());
        // Next starts the new track from position 0.
        assertEquals(0, service.getCurrentPosition());
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        // Each 1100 ms wait passes the 1000 ms track length, so exactly one track end happens.
        // ONE_TRACK keeps index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS at the end of index 1, the last track of the two, wraps around to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of index 0 moves on to index 1, and the end of index 1 then stops
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void stopGivesStopped() {
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        command(service.getStopAction(), -1);
        // Only the last state is checked. Stop also clears the now-playing text to "" and sets the
        // duration to -1.
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aSourceThePlayerRefusesGivesAnError() {
        // The shadow throws this IOException when the source is set, so preparing that stream
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example.com:8000/live"), new java.io.IOException("refused"));
        Playlist radio = playlist("Audio93105", R.array.Audio93105_track_files, R.array.Audio93105_track_titles,
                R.array.Audio93105_track_descriptions, R.array.Audio93105_track_types);
        service.setPlaylist(radio);
        // Index 2 of the Audio93105 playlist is that refused source, titled Example Radio in the
        // error message.
        command(service.getPlayAction(), 2);
        assertEquals("Unable to play Example Radio", lastExtra("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
