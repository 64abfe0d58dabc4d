package com.fennorex.anachidhamasiya;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html) of the server of a live stream.
 */
public class HtmlInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /** The server could not be reached, or has no status page. */
    public static final int ERROR_NO_PAGE = -1;
    /** The server did not answer in time. */
    public static final int ERROR_TIMEOUT = -2;
    /** The page is not a status page. */
    public static final int ERROR_BAD_PAGE = -3;

    public interface PlayerListener {

        /** On the main thread: the stream's status, or ShoutcastMetadata.none() when it failed. */
        void onAudioResolved(ShoutcastMetadata audio);

        /** On the fetching thread: the stream's URL, with the code of the failure. */
        void onPathUpdated(String newPath, int whichPath);
    }

    private final PlayerListener listener;

    public HtmlInfoTask(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        HttpURLConnection connection = null;
        try {
            URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The status page is served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            return ShoutcastMetadata.parse(body.toString("UTF-8"));
        } catch (SocketTimeoutException e) {
            listener.onPathUpdated(urls[0], ERROR_TIMEOUT);
        } catch (IOException e) {
            listener.onPathUpdated(urls[0], ERROR_NO_PAGE);
        } catch (RuntimeException e) {
            listener.onPathUpdated(urls[0], ERROR_BAD_PAGE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ShoutcastMetadata.none();
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        listener.onAudioResolved(metadata);
    }
}
