package com.mivorio.dev712252.app778962;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URI at a time into a file. The copy goes to a temporary file that is renamed to the
 * target when complete, so the target never holds a partial download.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev712252.app778962.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev712252.app778962.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev712252.app778962.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev712252.app778962.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev712252.app778962.FileDownloader.broadcast.ERROR";

    /**
     * The URI being copied now and its cancel flag. Written by the worker thread and by
     * onStartCommand on the main thread.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, so the cancel reaches the copy already running instead of
            // waiting in the queue behind it.
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // Only a cancel for the URI being copied now sets the flag. A cancel for a queued or
            // finished URI is ignored.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The cancel intent still enters the queue, but onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // cancelling is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        // Reset for each intent, so a cancel meant for an earlier download cannot stop this one.
        cancelled = false;
        // Set after cancelled is cleared. From here on, a cancel for this URI stops this copy.
        currentUri = fromUri;
        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, autoplay, null);
        File target = new File(toPath);
        // The partial copy sits beside the target, e.g. song.mp3.tmp. It is deleted below whatever
        // the outcome.
        File temp = new File(toPath + ".tmp");
        String error = null;
        HttpURLConnection connection = null;
        try {
            // A complete copy already there that may not be overwritten counts as the download.
            if (!target.exists() || intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Parameters are dropped so the type compares exactly with the refused list, e.g.
                // "text/html; charset=UTF-8" gives "text/html". A missing type becomes "".
                type = type == null ? "" : type.split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (code != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + code + " for " + fromUri;
                } else if (refused != null && refused.contains(type)) {
                    error = "Unacceptable content type " + type + " for " + fromUri;
                } else {
                    copy(connection.getInputStream(), temp);
                    // A cancelled copy is never renamed, so the target keeps what it held before.
                    if (!cancelled && !temp.renameTo(target)) {
                        error = "Unable to write " + toPath;
                    }
                }
            }
        } catch (IOException e) {
            // Connect, read and write failures all become the error text reported below.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared so a later cancel for this URI finds nothing running.
            currentUri = null;
        }
        // After a successful rename the temp file is gone. Otherwise this removes the partial
        // copy.
        temp.delete();
        // An error is reported ahead of a cancel. A kept existing target reports DOWNLOADED.
        if (error != null) {
            broadcast(BROADCAST_ERROR, fromUri, toPath, autoplay, error);
        } else if (cancelled) {
            broadcast(BROADCAST_CANCELLED, fromUri, toPath, autoplay, null);
        } else {
            broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoplay, null);
        }
    }

    /**
     * Copies the stream into the file until it ends or the download is cancelled.
     */
    private void copy(InputStream in, File file) throws IOException {
        // Both streams close on exit, including when a read or write throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // The flag is checked before each read, so a cancel stops the copy within one
            // 8192-byte buffer.
            while (!cancelled && (count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private void broadcast(String action, String fromUri, String toPath, boolean autoplay, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cache service registers its receiver as not exported, so the broadcast names this app.
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
