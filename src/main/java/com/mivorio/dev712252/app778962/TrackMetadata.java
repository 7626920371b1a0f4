package com.mivorio.dev712252.app778962;

/**
 * Details of a track: a stream server's status (listeners, bitrate, song title) or a file's tags.
 */
public class TrackMetadata {
    /**
     * A new TrackMetadata with every field unset is still not this instance; only the object
     * returned by empty() counts as "no metadata".
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The shared instance that stands for "no metadata"; callers compare against it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getDescription() {
        // A null title gives an empty description, so callers never get null here.
        return title != null ? title : "";
    }
}
