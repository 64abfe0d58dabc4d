/*
 * Keeps one mutable CacheItem per track URL and implements PlaylistLoader, through which download
 * and playback code record progress, state, file path and completion. Writers go through item(),
 * which creates an entry on first use, while getItem returns a detached empty item for unknown
 * URLs so reads never add entries. One binary layout serves both the cache file written by writeTo
 * and the parcel, so AudioCacheSaver and AudioCacheLoader can move maps between components and
 * storage.
 */
package com.fennorex.anachidhamasiya;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.fennorex.anachidhamasiya.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory: cache items by URL. It is safe to use from several threads.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * LinkedHashMap keeps first-insertion order, so a file or parcel lists items in the order they
     * were added and readFrom rebuilds the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Left out of the parcel and the file, so a map rebuilt by CREATOR or readFrom has no listener
     * until setListener is called.
     */
    private transient StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers hold the lock; readFrom calls it on a new map that no other thread can see yet.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    @Override
    public void setProgressStatus(String url, int progress, CacheState status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheState status) {
        StatusListener listen;
        // The listener is read under the lock but called after it is released, so the callback
        // never runs while this map is locked.
        synchronized (this) {
            item(url).state = status;
            listen = listener;
        }
        if (listen != null) {
            listen.onStatusChanged(url, status);
        }
    }

    @Override
    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    @Override
    public synchronized void setFinished(String url, boolean finished) {
        item(url).downloaded = finished;
    }

    @Override
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String url) {
        return getItem(url).state;
    }

    @Override
    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    @Override
    public String getTempPath(String url) {
        // Matches FileDownloader's temporary name, the target path plus .tmp; for a URL with no
        // item the path is empty and this gives just .tmp.
        return getPath(url) + ".tmp";
    }

    /** A name made from the URL's hash, keeping the extension of its last path segment. */
    @Override
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getCacheDirPath(), Integer.toHexString(url.hashCode()) + extension).getPath();
    }

    /** Writes the items to a cache file. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each item its URL, path, progress, state name and
        // downloaded flag in that order; readFrom must read them in the same order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
    }

    /** Reads the items of a cache file that writeTo wrote. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader treats
            // as a read error.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the items in the cache file's format. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
