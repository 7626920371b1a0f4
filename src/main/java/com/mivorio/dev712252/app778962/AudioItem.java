package com.mivorio.dev712252.app778962;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name under the playlist folder for ASSET
 * tracks, and a URL for the other types.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, STREAM_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from Builder defaults: empty texts and type ASSET.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    AudioItem(Builder builder) {
        uri = builder.file;
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = builder.type;
    }

    /**
     * Reads fields in writeToParcel's order; the two must change together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // Throws IllegalArgumentException when the stored name is not a TrackType.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * A shared item with empty texts, which matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Stream files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == TrackType.STREAM_FILE;
    }

    /**
     * Only URLs are worth sharing; asset names mean nothing outside the app.
     */
    public boolean shouldShareUri() {
        return type != TrackType.ASSET;
    }

    /**
     * Same track when both exist with the same type and uri.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Only type and uri count, so differing titles or tags still match. A null on either side
        // never matches.
        return a != null && b != null && a.type == b.type && EqualityUtils.areEqual(a.uri, b.uri);
    }

    /**
     * The last path segment of the uri, "" for null.
     */
    public static String getFileName(String uri) {
        // Example: "music/a.mp3" gives "a.mp3". A uri without '/' comes back whole, since
        // lastIndexOf returns -1.
        return uri == null ? "" : uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        // Also false for null.
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type
                && EqualityUtils.areEqual(uri, other.uri)
                && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes only uri, which equals also compares, so equal items share a hash.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Fields left unset become "" (texts) and ASSET (type).
     */
    public static class Builder {
        /**
         * The constructor copies this into uri.
         */
        public String file = "";
        public String title = "";
        public String description = "";
        public String album = "";
        public String artist = "";
        public String year = "";
        public TrackType type = TrackType.ASSET;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
