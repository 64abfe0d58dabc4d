/*
 * Drives the Audio93103 player screen through ScreenHost: it opens the screen from home entry 0,
 * taps rows, clicks controls and menu items, and checks views, toasts, started intents and the
 * audio service's state. Each click lets the host settle before the checks. Checks shared with the
 * other player screens are delegated to the host.
 */
package com.fennorex.anachidhamasiya;

import static com.fennorex.anachidhamasiya.ScreenHost.rows;
import static com.fennorex.anachidhamasiya.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The player screen Audio93103, reached from the home screen as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class Audio93103Test {

    private ScreenHost host;
    private Activity screen;

    @Before
    public void setUp() {
        host = new ScreenHost();
        // Home entry 0, titled "Tones", leads to this screen.
        screen = host.openFromHome(0, "Tones", Audio93103.class);
    }

    /**
     * Clicks a view, then lets the host settle so later checks see the result.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    @Test
    public void rowsShowTheTracksAndATapPlaysOne() {
        RecyclerView recycler = rows(screen);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("First Light", text(recycler.getChildAt(0), R.id.row_title));
        assertEquals("Low Tide", text(recycler.getChildAt(1), R.id.row_title));

        // Taps the second row, "Low Tide".
        host.tap(screen, 1);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Low Tide", text(screen.getWindow().getDecorView(), R.id.track_title));
        // "1:01" in m:ss means the track lasts 61 whole seconds.
        assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        // The tapped row, not just the transport bar, shows the playing state.
        assertEquals("Playing", text(rows(screen).getChildAt(1), R.id.row_state));
    }

    @Test
    public void stoppingEndsTheBlinkAndAPendingBinding() {
        host.checkStopEndsBlinkAndBinding(screen, 0);
    }

    @Test
    public void pauseNextAndPrevious() {
        host.tap(screen, 0);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.next);
        assertEquals("Low Tide", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals("First Light", text(screen.getWindow().getDecorView(), R.id.track_title));
        // Next then previous returns to the first track, index 0.
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatChangeModeAndKeepItForTheNextStart() {
        // Each indicator click shows a toast naming the new mode.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // A fresh screen still holds the modes just set, so the same clicks now turn shuffle off
        // and move repeat from the current song to all songs.
        screen = Robolectric.buildActivity(Audio93103.class).setup().get();
        host.settle();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.tap(screen, 0);
        // The repeat mode chosen on the screen reaches the audio service once a track plays.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
    }

    @Test
    public void shareSendsTheListeningToText() {
        host.tap(screen, 0);
        // Shares the track started on the line above.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First Light", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Row 1 is the asset track2.wav under the folder named after this screen.
        host.checkTrackInfoTags(screen, 1, "Audio93103/track2.wav", "Low Tide");
    }

    @Test
    public void setAsRingtoneStartsTheServiceOrAsksForStorage() {
        // Context entry 1 on row 0, without the storage permission: the screen asks for it and
        // starts no service.
        host.contextItem(screen, 1, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertTrue(host.started.isEmpty());

        // Once the permission is granted, the same entry starts SetRingtoneService.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextItem(screen, 1, 0);
        Intent ringtone = host.started.get(0);
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // The extra keys are the service's prefix plus the field name.
        AudioItem item = ringtone.getParcelableExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_ITEM");
        assertEquals("track1.wav", item.uri);
        // The playlist folder is the screen's name, so the service opens the asset at
        // "Audio93103/track1.wav".
        assertEquals("Audio93103", ringtone.getStringExtra("com.fennorex.anachidhamasiya.SetRingtoneService.AUDIO_FOLDER"));
        // The default of -1 would fail the check if the extra were missing.
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra("com.fennorex.anachidhamasiya.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void aboutOpensAndUpReturnsHome() {
        shadowOf(screen).clickMenuItem(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up goes to the home screen and finishes this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
