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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The player screen Audio93104, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio93104Test {

    private ScreenHost host;
    private Activity screen;

    @Before
    public void setUp() {
        host = new ScreenHost();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        assertEquals("Chimes", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        screen = host.open(home, Audio93104.class);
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

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksPlaysATappedRowAndPauses() {
        assertEquals(2, rows().getAdapter().getItemCount());
        assertEquals("Night Train", ((TextView) rows().getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        play(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Night Train", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        host.tag("Audio93104/track1.wav", "Bell Ringers", "Harbour", "2016");
        contextItem(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Harbour Bells", text(dialog, R.id.title_text));
        assertEquals("Bell Ringers", text(dialog, R.id.artist_text));
        assertEquals("Harbour", text(dialog, R.id.album_text));
        assertEquals("2016", text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnText() {
        play(0);
        host.audio.getPlaylist().getItem(1).uri = "missing.wav";
        contextItem(6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Night Train", text(dialog, R.id.title_text));
        assertEquals("A one-second tone in D.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sharedDetailsPutTheAlbumFirst() {
        play(0);
        AudioItem item = host.audio.getPlaylist().getItem(0);
        item.artist = "Bell Ringers";
        item.album = "Harbour";
        item.year = "2016";
        contextItem(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Harbour Bells (Harbour, Bell Ringers, 2016)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
