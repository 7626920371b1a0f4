package com.mivorio.dev712252.app778962;

/**
 * Receives the tags of a track; info is null when they could not be read.
 */
interface TrackInfoCallback {
    /**
     * Called on the main thread, from onPostExecute.
     */
    void onTrackInfo(TrackMetadata info);
}
