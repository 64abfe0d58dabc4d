/*
 * Runs on the IntentService worker: opens the named private file, parses it with
 * AudioCacheMap.readFrom and broadcasts LOADED with the map, ERROR or CANCELLED, each carrying the
 * filename so a receiver can match it to its request.
 */
package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's files folder and broadcasts the map it holds. A file
 * that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.fennorex.anachidhamasiya.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.fennorex.anachidhamasiya.extra.";

    /**
     * Volatile because onDestroy sets it on the main thread while the worker reads it; a load that
     * ends after destruction reports CANCELLED instead of handing out the map.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache;
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            cache = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendBroadcast(result("ERROR", filename));
            return;
        }
        if (destroyed) {
            sendBroadcast(result("CANCELLED", filename));
        } else {
            sendBroadcast(result("LOADED", filename).putExtra(EXTRA + "AUDIO_CACHE", cache));
        }
    }

    private static Intent result(String event, String filename) {
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename);
    }
}
