package com.fennorex.anachidhamasiya;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. The rows keep the order in which the tracks
 * were added; in shuffle mode, next and previous follow a shuffled play order instead.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public final String id;
    public final String title;
    /** The asset folder of the tracks: the directory part of the playlist's id. */
    public final String folder;
    public ExpandPolicy expandPolicy;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /** The state of the player service while it plays this list. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int[] shuffleOrder;
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
        this.items = items;
    }

    /**
     * Marks the start of a hand-over between two playlists. The lists are plain objects that need
     * no preparation, so nothing is held here.
     */
    public static void beginUpdate() {
    }

    /** True when one of the tracks is a podcast feed, which is expanded into its episodes at run time. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same id. False for null. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance. */
    public boolean isIdentical(Playlist other) {
        return other == this;
    }

    /** The same instance, or the same list already in the same play order. */
    public boolean sharesOrderWith(Playlist other) {
        return other == this || (matches(other) && size() == other.size() && Arrays.equals(playOrder(), other.playOrder()));
    }

    /** Draws a new play order for shuffle mode, starting at the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. When the current track ended, ONE_TRACK stays on
     * it; past the last track ALL_TRACKS starts again from the first, and the other modes stay.
     * @return whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 0) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /** Moves to the previous track of the play order; before the first, ALL_TRACKS goes to the last. */
    public void previous() {
        int[] order = playOrder();
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (order.length > 0 && (position == -1 || repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = order[position == -1 ? 0 : order.length - 1];
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.length == items.size()) {
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four parallel string arrays of a screen: track files, titles,
     * descriptions and types. A podcast feed entry is fetched and its episodes become tracks.
     */
    public static class PlaylistExpander {

        public String path;
        public String title;
        public ExpandPolicy expandPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean expanding;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    expanding = true;
                    addFeed(files[i]);
                    expanding = false;
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            running = false;
            return this;
        }

        /** Adds the episodes of an RSS feed: each item's enclosure URL, title and description. */
        private void addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        episode = new AudioItem(null, "", "", AudioItem.TrackType.URL);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (episode != null && episode.uri != null) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A feed that cannot be fetched or read adds no tracks.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, title, new ArrayList<>(items));
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        /** True while a podcast feed is being fetched. */
        public boolean isExpanding() {
            return expanding;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's files folder and reads it back, with the
     * file's last-modified time.
     */
    public static class PlaylistLoader {

        public enum State { IDLE, RUNNING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the opened file was last written, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            setState(State.RUNNING);
            File file = context.getFileStreamPath(filename);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    text.write(buffer, 0, n);
                }
                lastModified = file.lastModified();
                json = new JSONObject(text.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                setState(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Builds the playlist from the file that open read. */
        public Playlist read(Context context) throws IOException {
            try {
                PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("title", null));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    expander.items.add(item);
                }
                expander.expandPolicy = json.has("expandPolicy") ? ExpandPolicy.valueOf(json.getString("expandPolicy")) : null;
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                expander.ownerClassName = json.optString("ownerClassName", null);
                Playlist loaded = expander.build();
                loaded.currentIndex = json.getInt("currentIndex");
                setState(State.DONE);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor. */
        public void write(Context context, String filename) throws IOException {
            setState(State.SAVING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("trackType", item.trackType.name()));
                }
                JSONObject file = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.currentIndex)
                        .put("items", tracks);
                if (playlist.expandPolicy != null) {
                    file.put("expandPolicy", playlist.expandPolicy.name());
                }
                out.write(file.toString().getBytes("UTF-8"));
                setState(State.DONE);
            } catch (IOException | JSONException e) {
                setState(State.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
