/*
 * Reads a bundled asset's tags on a background thread through a MediaMetadataRetriever and passes
 * them, or null when unreadable, to the callback on the main thread.
 */
package com.mivorio.dev712252.app778962;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset file.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public LocalTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // The caller must pass at least one descriptor; only the first is read.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes within the file the descriptor
            // opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            // Unreadable file: reported as null info
            return null;
        } finally {
            release(retriever);
            try {
                // The descriptor is closed here on every path, so the caller gives up ownership of
                // it.
                afd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        callback.onTrackInfo(info);
    }
}
