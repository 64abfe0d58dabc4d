/*
 * Reads a device file's tags through MediaMetadataRetriever and hands the result, or null when
 * reading fails, to the listener once the task completes.
 */
package com.fennorex.anachidhamasiya;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file on the device.
 */
public class LocalFileInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public LocalFileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first path is used; any further arguments are ignored.
            retriever.setDataSource(paths[0]);
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A failure yields null, which FileInfoListener turns into an empty artist, album and
            // year.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
