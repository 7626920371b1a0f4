/*
 * Keeps a per-URI record of downloaded audio files and drives the download, delete, save and load
 * work around it from an Android service. Store calls are forwarded to cacheStore, an
 * AudioCacheMap, behind null checks, so once onDestroy clears it they return empty values.
 * Commands arrive through onStartCommand and go to worker services (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader) via startService. Their results come back as broadcasts to
 * the three inner receivers registered in onCreate, which update the store and send this service's
 * own BROADCAST_* actions. Store status changes go out both as BROADCAST_STATUS_CHANGE and to the
 * one listener set through setListener.
 */
package com.mivorio.dev712252.app778962;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Maintains a cache of audio files that have been downloaded.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Actions this service sends out; each is sent with category CATEGORY_DEFAULT so receivers can
     * match on it.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev712252.app778962.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev712252.app778962.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev712252.app778962.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev712252.app778962.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev712252.app778962.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev712252.app778962.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev712252.app778962.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev712252.app778962.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev712252.app778962.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Intent extra keys shared between this service, the worker services it starts and the
     * receivers of its broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev712252.app778962.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev712252.app778962.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev712252.app778962.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev712252.app778962.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev712252.app778962.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712252.app778962.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.mivorio.dev712252.app778962.extra.FILE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev712252.app778962.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev712252.app778962.extra.AUDIO_CACHE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev712252.app778962.extra.AUTOPLAY";
    public static final String EXTRA_STATUS = "com.mivorio.dev712252.app778962.extra.STATUS";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted there but do nothing.
     */
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev712252.app778962.AudioCache.action.DOWNLOAD";
    public static final String ACTION_START = "com.mivorio.dev712252.app778962.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev712252.app778962.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev712252.app778962.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DELETE = "com.mivorio.dev712252.app778962.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev712252.app778962.AudioCache.action.SET_ITEM";
    /**
     * File name used for save and load when the request gives no EXTRA_FILENAME or an empty one.
     */
    public static final String DEFAULT_CACHE_FILE = "com.mivorio.dev712252.app778962_cache.dat";

    /**
     * Name of the cache file last loaded successfully; onDestroy saves the store back to it, and
     * while it is still empty that save is skipped by the empty-name check in startSaving.
     */
    String loadedFile = "";
    /**
     * Name of a cache file to load once the current save replies; it is cleared when a load for it
     * starts, when that load completes, or when a save reply starts it.
     */
    String pendingFile = "";

    /**
     * Backing store for every item query. It is replaced by the map returned from a load and set
     * to null in onDestroy, after which every forwarding method returns its empty default.
     */
    AudioCacheStore cacheStore = new AudioCacheMap();

    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Save in flight: savingFile holds its file name so a repeated request for the same file, and
     * replies naming another file, are ignored. Both are reset when a matching save reply arrives
     * and when the saver receiver is registered or unregistered.
     */
    private boolean saving;
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Load in flight, tracked the same way as saving: loadingFile filters repeat requests and
     * replies for other files.
     */
    private boolean loading;
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Single external observer, told of each status change after it is broadcast; setListener
     * replaces any earlier one.
     */
    private StatusListener listener;

    @Override
    public CacheItem getItem(String fromUri) {
        // The forwarding methods share one rule: with no store they return an empty item, empty
        // string, false or Status.NONE, or do nothing.
        return cacheStore != null ? cacheStore.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        return cacheStore != null ? cacheStore.getCacheDirectory() : "";
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cacheStore != null) {
            cacheStore.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cacheStore != null) {
            cacheStore.setItemProgress(fromUri, progress, status);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheStore != null) {
            cacheStore.setStatus(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        if (cacheStore != null) {
            cacheStore.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public void setComplete(String fromUri, boolean complete) {
        if (cacheStore != null) {
            cacheStore.setComplete(fromUri, complete);
        }
    }

    /**
     * Download the item designated by fromUri.
     *
     * @param fromUri   url
     * @param overwrite true to overwrite an existing file, false leave it as is.
     * @param autoplay  true to autoplay
     * @return true to accept the command, false to drop it.
     */
    public boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay) {
        // The command is dropped and false returned when there is no store or the URI is null or
        // empty.
        if (cacheStore != null && fromUri != null && fromUri.length() > 0) {

            // Without overwrite, an item marked downloaded whose file still exists is set to READY
            // and reported as ALREADY_IN_CACHE instead of fetched again. If the file has vanished
            // from disk, the code falls through to a fresh download.
            if (!overwrite && cacheStore.isDownloaded(fromUri)) {
                String filePath = cacheStore.getFilePath(fromUri);
                File existingFile = new File(filePath);
                if (existingFile.exists()) {
                    cacheStore.setStatus(fromUri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, filePath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // No connection, can't download it.
            if (ConnectivityUtils.isConnected()) {
                // Marks the item QUEUED, ensures the cache directory exists and records a new
                // target path, then hands the job to FileDownloader, which reports back through
                // FileDownloaderReceiver.
                cacheStore.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cacheStore.getCacheDirectory());
                dir.mkdirs();
                String path = cacheStore.createFilePath(fromUri);
                cacheStore.setFilePath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                // Read back from the store so the path sent is the one just recorded with
                // setFilePath.
                downloadIntent.putExtra(EXTRA_TO_PATH, cacheStore.getFilePath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

                startService(downloadIntent);
                return true;
            }
        }
        // Also reached when offline: nothing is queued and the item's status is left as it was.
        return false;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return cacheStore != null ? cacheStore.hasItem(fromUri) : false;
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return cacheStore != null ? cacheStore.isDownloaded(fromUri) : false;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return cacheStore != null ? cacheStore.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public String getFilePath(String fromUri) {
        return cacheStore != null ? cacheStore.getFilePath(fromUri) : "";
    }

    @Override
    public String getTempPath(String fromUri) {
        return cacheStore != null ? cacheStore.getTempPath(fromUri) : "";
    }

    @Override
    public String createFilePath(String fromUri) {
        return cacheStore != null ? cacheStore.createFilePath(fromUri) : "";
    }

    /**
     * Starts an AudioCacheSaver, passing the store itself as a parcelable extra, so the store must
     * be an AudioCacheMap or the cast throws ClassCastException. A request for the file already
     * being saved is ignored. A request for a different file starts another save and takes over
     * savingFile, so replies for the earlier save are then ignored.
     */
    void startSaving(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheStore != null && !filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cacheStore);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                saving = true;
                savingFile = filename;
                startService(saveIntent);
            }
        }
    }

    /**
     * Starts an AudioCacheLoader unless that file is already loading; as with saves, a new name
     * replaces loadingFile. The loaded store arrives later in AudioCacheLoaderReceiver. If the
     * file was waiting in pendingFile, it is cleared there because its load is now under way.
     */
    void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheStore != null && !filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loading = true;
                loadingFile = filename;
                startService(loadIntent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Deletes the downloaded file for fromUri on a FileDeleter, then resets the item to not
     * complete and READY. Returns false and changes nothing when there is no store, the URI is
     * empty, there is no connection or the item is not marked downloaded. Otherwise it returns
     * true, even when the recorded path is empty and nothing is done.
     */
    public boolean deleteItem(final String fromUri) {
        boolean accepted = true;
        if (cacheStore != null && fromUri != null && fromUri.length() > 0
                && ConnectivityUtils.isConnected() && cacheStore.isDownloaded(fromUri)) {
            final String path = cacheStore.getFilePath(fromUri);

            if (path != null && path.length() > 0) {
                File existingFile = new File(path);
                if (existingFile.exists()) {
                    // The delete result arrives in this callback. On success the item is reset and
                    // BROADCAST_DELETED is sent; on failure an error broadcast carries a message
                    // naming the path.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean cleared) {
                            // After onDestroy there is no store left to update.
                            if (cacheStore == null) {
                                return;
                            }
                            if (cleared) {
                                cacheStore.setComplete(fromUri, false);
                                cacheStore.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);

                                AudioCacheService.this.broadcastError(errorMessage, fromUri);
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // File already gone from disk: the record is reset directly, with no deleted
                    // broadcast.
                    cacheStore.setComplete(fromUri, false);
                    cacheStore.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
        } else {
            accepted = false;
        }
        return accepted;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a ServiceBinder wrapping this instance, so bound clients can call the
        // AudioCacheStore methods on it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        // A null store or the shared AudioCacheMap.EMPTY instance is replaced, so this service
        // always works on a map of its own.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }
        // Every store status change is sent as BROADCAST_STATUS_CHANGE, then passed to the
        // external listener if one is set.
        cacheStore.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                broadcastStatus(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field. That pairing keeps registration and unregisterReceiver matched one
        // to one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712252.app778962.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev712252.app778962.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev712252.app778962.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev712252.app778962.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712252.app778962.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev712252.app778962.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev712252.app778962.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A freshly registered saver receiver starts with no save tracked, so the next
                // save for any file is accepted.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Same reset for load tracking when the loader receiver is registered.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Android 13 (API 33) added the export flag; RECEIVER_NOT_EXPORTED keeps other apps from
     * delivering broadcasts to these receivers. Older versions use the call without the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Order matters here. Receivers are unregistered and tracking reset first; the last loaded
     * file is then saved while cacheStore still exists; only after that is the store detached and
     * dropped. Because savingFile was just reset, startSaving accepts loadedFile even if a save of
     * it was already running. The saver's reply can no longer be received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        startSaving(loadedFile);

        // Detaching the listener stops later status changes on the old store from reaching this
        // service.
        if (cacheStore != null) {
            cacheStore.setListener(null);
        }
        cacheStore = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action, and unknown actions are ignored. START_NOT_STICKY means
        // the system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: ACTION_SAVE_CACHE with no filename saves to DEFAULT_CACHE_FILE. Sending it
            // twice before the first reply starts only one save, since the name already equals
            // savingFile.
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_CACHE_FILE;
            }
            startSaving(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_CACHE_FILE;
            }
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false, so a plain download request keeps an existing cached
            // file and does not autoplay.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The accept or drop result of downloadItem is not used here; a dropped request sends
            // no broadcast.
            downloadItem(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Error with no details: EXTRA_FILE is empty and no message extra is set.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Error tied to an item; in deleteItem's failure path, fileName receives the URI.
     */
    void broadcastError(String errorMessage, String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, which receivers can map back with
        // CacheItem.Status.valueOf.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the extra holds the cache file name.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Respond to updates from a FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712252.app778962.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheStore.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.mivorio.dev712252.app778962.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Completion is recorded before the status changes, so the item is already
                    // complete when the DOWNLOADED status is reported.
                    cacheStore.setComplete(fromUri, true);
                    cacheStore.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag is read from the downloader's reply and passed on, so the
                    // receiver of BROADCAST_DOWNLOADED can start playback.
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, path, autoPlay);
                }
            } else if ("com.mivorio.dev712252.app778962.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    cacheStore.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.mivorio.dev712252.app778962.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cacheStore.hasItem(fromUri)) {
                    cacheStore.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader goes out in an error broadcast;
                    // otherwise the detail-free broadcastError is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                        sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }

        /**
         * Broadcast completed download.
         */
        void broadcastDownloaded(String fromUri, String path, boolean autoplay) {
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(intent);
        }

        /**
         * Broadcast file download in progress.
         */
        void broadcastDownloading(String fromUri, String path) {
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply naming the file in savingFile counts: it sends
     * the matching broadcast, clears the save tracking and then starts any pending load. A load
     * queued behind a save therefore runs after it, whether the save succeeded, was cancelled or
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712252.app778962.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev712252.app778962.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev712252.app778962.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, counting only the one that names loadingFile. On LOADED,
     * the map parcelled back by the loader becomes cacheStore, and loadedFile is recorded so
     * onDestroy saves back to that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The whole store is replaced: items that existed only in the previous map are
                    // gone, and FileDownloaderReceiver ignores later replies for them through its
                    // hasItem check.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The listener set in onCreate belonged to the replaced map, so the new map
                    // gets its own, or status changes would stop being broadcast.
                    cacheStore.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fromUri, CacheItem.Status status) {
                            broadcastStatus(fromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed load leaves the current store in place and only clears the
                // load tracking.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev712252.app778962.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

}
