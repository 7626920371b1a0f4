package com.mivorio.dev712252.app778962;

/**
 * One entry of the audio cache: the state of a track's download, where its copy lives and the
 * playback position saved for it.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status state = Status.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /**
     * @return a new item for a URI the cache does not hold
     */
    public static CacheItem empty() {
        // A new item starts as NONE, not downloaded, with an empty file path and progress 0.
        return new CacheItem();
    }
}
