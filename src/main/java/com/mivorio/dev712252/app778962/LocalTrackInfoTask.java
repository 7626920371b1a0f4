package com.mivorio.dev712252.app778962;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        AssetFileDescriptor afd = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            TrackMetadata info = readTags(retriever);
            afd.close();
            return info;
        } catch (Exception e) {
            // Unreadable file: reported as null info
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        callback.onTrackInfo(info);
    }
}
