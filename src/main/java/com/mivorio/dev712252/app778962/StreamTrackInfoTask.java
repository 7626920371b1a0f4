package com.mivorio.dev712252.app778962;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a stream file from its URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This is the overload that accepts a network URL; an empty map sends no extra
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            // Unreachable or unreadable stream: reported as null info
            return null;
        } finally {
            // In finally, so the retriever is freed even when setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        // A null info is passed on as is; callbacks must handle it.
        callback.onTrackInfo(info);
    }
}
