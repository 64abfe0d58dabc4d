/*
 * Checks the Playlist rules through its public calls. Each test builds a list of numbered asset
 * tracks with the playlist helper, then sets the mode fields directly between calls. It then moves
 * through the list with next and previous, compares lists, and sends an AudioItem through a
 * Parcel. Each step expects the index and mode that the step before it left behind.
 */
package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist rules that the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of size ASSET tracks, for example 3 gives track0.wav, track1.wav and
     * track2.wav with titles Track 0 to Track 2. The titles array fills two of expand's arrays.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistExpander(id, "List").expand(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist list = playlist("A/list", 3);
        // At the last index with repeat OFF, an ended track does not advance: next returns false
        // and the index stays at 2.
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an ended track repeats in place and index 2 stays. A MANUAL next at the
        // end still returns false, so this repeat only covers a track's end.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps past the end from 2 to 0, and previous from 0 wraps back to 2.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, previous at index 0 stays at 0 instead of wrapping.
        list.setCurrentIndex(0);
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        // getItem gives null outside 0 to size - 1, both at the size itself and at -1.
        assertNull(list.getItem(3));
        assertNull(list.getItem(-1));
    }

    @Test
    public void shuffleKeepsEveryItemAndStartsAtTheCurrentOne() {
        Playlist list = playlist("A/list", 8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 5 and walking next until it returns false must reach all 8 indices.
        // So the shuffled order covers each item and includes the current one.
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(list.getCurrentIndex());
        }
        assertEquals(8, visited.size());
        // Shuffle leaves the items at their positions; only the play order changes.
        assertEquals("track0.wav", list.getItem(0).uri);

        // Back in SEQUENTIAL mode, next goes from 3 to 4 again.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(3);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, list.getCurrentIndex());
    }

    @Test
    public void matchesIsTheSameListAndIsIdenticalTheSameObject() {
        Playlist list = playlist("A/list", 2);
        Playlist again = playlist("A/list", 2);
        // matches holds for two lists built separately with the same id, while isIdentical holds
        // only for the same object.
        assertTrue(list.matches(again));
        assertFalse(list.isIdentical(again));
        assertTrue(list.isIdentical(list));
        // A different id, or null, never matches.
        assertFalse(list.matches(playlist("B/list", 2)));
        assertFalse(list.matches(null));
        assertTrue(list.sharesOrderWith(again));
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        again.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After a shuffle, a list still shares its order with itself.
        assertTrue(list.sharesOrderWith(list));
        // indexOfUri gives the item's position, not its place in the shuffled order.
        assertEquals(1, list.indexOfUri("track1.wav"));
        // An item taken from one list is found at the same position in another list built the same
        // way.
        assertEquals(1, again.indexOf(list.getItem(1)));
        // An empty item is not found in any list, so the result is -1.
        assertEquals(-1, list.indexOf(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://example.com/a.mp3", "Title", "Description", AudioItem.TrackType.URL);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound before reading or the
        // copy would read nothing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSame(item));
        assertEquals("Title", copy.title);
        assertEquals("Description", copy.description);
        assertEquals("Artist", copy.artist);
        // A URL track counts as downloadable.
        assertTrue(copy.isDownloadable());
        assertFalse(AudioItem.areSame(null, item));
        // Two empty items are never the same, and null is never the same as an item.
        assertFalse(AudioItem.empty().isSame(AudioItem.empty()));
    }
}
