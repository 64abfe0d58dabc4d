/*
 * Handles download requests one at a time on the IntentService worker: it sends DOWNLOADING, opens
 * an HTTP connection with the requested Accept header, streams the body into a .tmp file beside
 * the target and renames it into place, broadcasting DOWNLOADED, CANCELLED or ERROR with the URL.
 * Cancellation is state shared between the main thread, which records URLs in the cancelled set,
 * and the worker, which checks that set between reads.
 */
package com.fennorex.anachidhamasiya;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a file over HTTP into the audio cache, one request at a time, and broadcasts its
 * progress. A CANCEL intent stops the download of its URL, also while it runs.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.fennorex.anachidhamasiya.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.fennorex.anachidhamasiya.FileDownloader.broadcast.";
    private static final String EXTRA = "com.fennorex.anachidhamasiya.extra.";

    /**
     * Synchronized because onStartCommand adds to it on the main thread while onHandleIntent reads
     * and removes on the worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because the queue reaches it only after the running
        // download. The queued CANCEL is then ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Writing to a temporary file means the target path only ever receives a complete
        // download; a partial one stays under .tmp and is deleted on cancel or error.
        File temp = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            sendBroadcast(result("DOWNLOADING", url).putExtra(EXTRA + "TO_PATH", toPath));
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getInputStream throws IOException for HTTP error responses, so those end in the
            // ERROR branch.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            // Parameters are cut off before matching: text/html; charset=utf-8 is checked as
            // text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // The cancelled set is checked after each 8 KB read, so a cancel stops the copy
                // within one buffer.
                for (int n = in.read(buffer); n != -1 && !cancelled.contains(url); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // remove both detects a cancel and clears it, so a later request for the same URL is
            // not cancelled by it.
            if (cancelled.remove(url)) {
                temp.delete();
                sendBroadcast(result("CANCELLED", url));
            } else if (temp.renameTo(new File(toPath))) {
                sendBroadcast(result("DOWNLOADED", url).putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoPlay));
            } else {
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
            temp.delete();
            // Clears any cancel that arrived during a download that then failed.
            cancelled.remove(url);
            sendBroadcast(result("ERROR", url).putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, url)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent result(String event, String url) {
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", url);
    }
}
