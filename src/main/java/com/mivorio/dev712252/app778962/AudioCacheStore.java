/*
 * Contract for per-URI cache state, implemented by AudioCacheMap. Setters change one field of a
 * track's entry, getters read it back, and the path methods derive file locations for a track.
 */
package com.mivorio.dev712252.app778962;

/**
 * Keeps, per track URI, the download status, the local copy and the saved playback position.
 */
public interface AudioCacheStore {

    CacheItem getItem(String fromUri);

    void setListener(StatusListener listener);

    String getCacheDirectory();

    void setProgress(String fromUri, int progress);

    void setItemProgress(String fromUri, int progress, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setFilePath(String fromUri, String filePath);

    void setComplete(String fromUri, boolean complete);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String createFilePath(String fromUri);
}
