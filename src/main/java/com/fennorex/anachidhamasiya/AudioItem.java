package com.fennorex.anachidhamasiya;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the names are the values of the playlists' track type arrays. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on the web. */
        URL,
        /** A live stream on the web. */
        LIVE_STREAM,
        /** A podcast feed on the web, expanded into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for no track; it is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** The URI is a web address that can be shared. */
    public boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The track is fetched from the web rather than read from the app or the device. */
    public boolean isDownloadable() {
        return !isAsset() && isWebUri();
    }

    /** The same track: the same URI and type. False for null and for the empty item. */
    public boolean isSame(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && TextUtils.equals(uri, other.uri) && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
