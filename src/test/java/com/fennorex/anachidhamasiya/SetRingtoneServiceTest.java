/*
 * Runs SetRingtoneService's work directly and reads the outcome from the last broadcast the app
 * sent. setAsRingtone packs the item, the asset folder and the ringtone type as extras under the
 * service's name prefix. It then calls onHandleIntent on a created service and returns the last
 * broadcast's action. One test checks that an asset track is copied into the media store and made
 * the default ringtone; the other checks that a missing file gives the error action.
 */
package com.fennorex.anachidhamasiya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService, started with the extras a screen gives it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for the service's extra keys and result actions; each is this plus a suffix such as
     * AUDIO_ITEM or ERROR.
     */
    private static final String NAME = "com.fennorex.anachidhamasiya.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String setAsRingtone(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(NAME + "AUDIO_ITEM", item);
        intent.putExtra(NAME + "AUDIO_FOLDER", "Audio93103");
        intent.putExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called on the test thread, so the service has finished and broadcast
        // its result before the next line reads it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is taken as the service's outcome.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() throws Exception {
        String result = setAsRingtone(new AudioItem("track1.wav", "First Light", "", AudioItem.TrackType.ASSET));
        assertEquals(NAME + "RINGTONE_SET", result);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The new default ringtone points at a media store row named after the asset file, marked
        // as a ringtone and filed under Ringtones.
        try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("track1.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Ringtones"));
        }
        // The buffer is larger than the copied track, so one read returns all of its content.
        byte[] copy = new byte[10000];
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertEquals(8044, in.read(copy));
        }
    }

    @Test
    public void aTrackWithoutAFileGivesAnErrorAndKeepsTheDefault() {
        String result = setAsRingtone(new AudioItem("/sdcard/missing.mp3", "Missing", "", AudioItem.TrackType.FILE));
        assertEquals(NAME + "ERROR", result);
        // On error the default ringtone stays unset, so its URI is null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
