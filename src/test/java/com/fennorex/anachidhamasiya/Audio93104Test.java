/*
 * Drives the Audio93104 player screen from home entry 1 through ScreenHost. It checks playing and
 * pausing, the track-info dialog for a readable asset and for one that cannot be opened, and the
 * text that sharing builds from an item's tags.
 */
package com.fennorex.anachidhamasiya;

import static com.fennorex.anachidhamasiya.ScreenHost.rows;
import static com.fennorex.anachidhamasiya.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The player screen Audio93104, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio93104Test {

    private ScreenHost host;
    private Activity screen;

    @Before
    public void setUp() {
        host = new ScreenHost();
        screen = host.openFromHome(1, "Chimes", Audio93104.class);
    }

    @Test
    public void opensWithItsTracksPlaysATappedRowAndPauses() {
        assertEquals(2, rows(screen).getAdapter().getItemCount());
        assertEquals("Night Train", text(rows(screen).getChildAt(1), R.id.row_title));
        // Row 1 should play as "Night Train" and then pause.
        host.checkPlaysAndPauses(screen, 1, "Night Train");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        host.checkTrackInfoTags(screen, 0, "Audio93104/track1.wav", "Harbour Bells");
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnText() {
        host.tap(screen, 0);
        // Pointing the item at an asset that does not exist makes reading its tags fail.
        host.audio.getPlaylist().getItem(1).uri = "missing.wav";
        // Context entry 6 on row 1 opens track info for the broken item.
        host.contextItem(screen, 6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog falls back to the item's own title and description.
        assertEquals("Night Train", text(dialog, R.id.title_text));
        assertEquals("A one-second tone in D.", text(dialog, R.id.description_text));
        // With no tags read, the artist line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sharedDetailsPutTheAlbumFirst() {
        host.tap(screen, 0);
        AudioItem item = host.audio.getPlaylist().getItem(0);
        // Tags set on the item after it starts playing still reach the shared text.
        item.artist = "Bell Ringers";
        item.album = "Harbour";
        item.year = "2016";
        host.contextItem(screen, 4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The details read album, artist, year in that order, inside parentheses after the title.
        assertEquals("Listening to Harbour Bells (Harbour, Bell Ringers, 2016)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
