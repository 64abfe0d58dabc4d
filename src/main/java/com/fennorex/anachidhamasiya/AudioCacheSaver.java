/*
 * Runs on the IntentService worker: takes the filename and the parcelled AudioCacheMap from the
 * intent, replaces the private file with the map's writeTo output and broadcasts SAVED, ERROR or
 * CANCELLED with the filename.
 */
package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an audio cache map to a file in the app's files folder and broadcasts the result.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.fennorex.anachidhamasiya.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.fennorex.anachidhamasiya.extra.";

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String event = "SAVED";
        // Checked once before writing: once onDestroy has set the flag on the main thread, a
        // pending save is skipped and reported as CANCELLED.
        if (destroyed) {
            event = "CANCELLED";
        } else {
            try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                cache.writeTo(out);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                event = "ERROR";
            }
        }
        sendBroadcast(new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
