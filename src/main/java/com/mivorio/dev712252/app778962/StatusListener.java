package com.mivorio.dev712252.app778962;

/**
 * Told when the status of a cached item changes.
 */
public interface StatusListener {
    /**
     * Called with the item's URI and its new status.
     */
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
