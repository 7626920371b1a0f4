package com.mivorio.dev712252.app778962;

import org.jsoup.Jsoup;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's 7.html page, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * @param uri       the stream URI whose status page failed
         * @param errorType -1 not a status page, -2 I/O failure, -3 too few fields
         */
        void onFailure(String uri, int errorType);
    }

    private final Callback callback;
    private String uri;
    private int errorType;

    public RemoteTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first URI is used; it is kept for the failure callback.
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            // Same protocol, host and port as the stream, with the path replaced. A port of -1,
            // when the URL gives none, keeps the protocol's default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // The song title is last and may hold commas itself, so the split stops at 7 fields.
            String[] fields = Jsoup.connect(page.toString()).get().body().text().split(",", 7);
            // With the split limited to 7, fewer fields means the page is not a full status line.
            if (fields.length < 7) {
                errorType = -3;
                return null;
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.title = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            // A non-numeric field is taken to mean the page is not a status page.
            errorType = -1;
        } catch (IOException e) {
            errorType = -2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onMetadataLoaded(metadata);
        } else {
            callback.onFailure(uri, errorType);
        }
    }
}
