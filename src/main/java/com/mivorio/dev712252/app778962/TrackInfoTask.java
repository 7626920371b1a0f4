package com.mivorio.dev712252.app778962;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's details off the main thread. Subclasses report in onPostExecute, so a
 * cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata info = new TrackMetadata();
        // extractMetadata gives null for an absent tag, so any of these fields may be null.
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Some files carry only a date tag.
        if (info.year == null || info.year.length() == 0) {
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return info;
    }

    /**
     * Frees the retriever, whether or not its data source could be read.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException. Catching it here lets callers use this in
            // finally without replacing the task's result.
            retriever.release();
        } catch (IOException e) {
            // Nothing more can be freed
        }
    }
}
