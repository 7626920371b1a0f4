/*
 * Holds per-URI cache entries in an insertion-ordered synchronized map. Setters create an entry on
 * first write, so they never fail on an unknown URI; getters fall back to CacheItem.empty()
 * without adding one. Status changes go to a single listener. The file format and the Parcel
 * format store the same five fields per entry in the same order after an entry count, so read and
 * CREATOR both rebuild entries through put.
 */
package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache kept in memory, one {@link CacheItem} per track URI. It travels between the
 * cache service and its saver and loader as a Parcelable and is written to a file with
 * {@link #write(DataOutputStream)}.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());
    private StatusListener listener;

    /**
     * Get-or-create runs under the map's own lock, so two threads asking for the same new URI
     * share one CacheItem instead of each putting its own.
     */
    private CacheItem item(String fromUri) {
        synchronized (items) {
            CacheItem item = items.get(fromUri);
            if (item == null) {
                item = new CacheItem();
                items.put(fromUri, item);
            }
            return item;
        }
    }

    private void put(String fromUri, String state, boolean downloaded, String filePath, int progress) {
        CacheItem cacheItem = item(fromUri);
        // valueOf throws IllegalArgumentException for a name that is not a Status constant, so an
        // unknown status in the file or parcel ends the whole read.
        cacheItem.state = CacheItem.Status.valueOf(state);
        cacheItem.downloaded = downloaded;
        cacheItem.filePath = filePath;
        cacheItem.progress = progress;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        // Looks up without creating, so reading an unknown URI adds no entry and hasItem stays
        // false.
        CacheItem cacheItem = items.get(fromUri);
        return cacheItem != null ? cacheItem : CacheItem.empty();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public String getCacheDirectory() {
        Context context = MivorioApplication.getAppContext();
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files directory is used instead. The directory is only named here, not created.
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setItemProgress(String fromUri, int progress, CacheItem.Status status) {
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem cacheItem = item(fromUri);
        // Only a real change notifies the listener; setting the same status twice calls it once.
        if (cacheItem.state != status) {
            cacheItem.state = status;
            // Read into a local once, so a concurrent setListener(null) cannot clear it between
            // the check and the call.
            StatusListener current = listener;
            if (current != null) {
                current.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setComplete(String fromUri, boolean complete) {
        item(fromUri).downloaded = complete;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getTempPath(String fromUri) {
        return getFilePath(fromUri) + ".tmp";
    }

    @Override
    public String createFilePath(String fromUri) {
        return new File(getCacheDirectory(), Uri.parse(fromUri).getLastPathSegment()).getPath();
    }

    /**
     * Writes every item as URI, status name, downloaded flag, file path and progress.
     */
    public void write(DataOutputStream out) throws IOException {
        // Held under the map lock so no entry is added mid-write and the count written first
        // matches the entries that follow.
        synchronized (items) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem cacheItem = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(cacheItem.state.name());
                out.writeBoolean(cacheItem.downloaded);
                // writeUTF throws NullPointerException for null, so each entry needs a non-null
                // file path before the map is saved.
                out.writeUTF(cacheItem.filePath);
                out.writeInt(cacheItem.progress);
            }
        }
    }

    /**
     * Reads a map written by {@link #write(DataOutputStream)}.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // Counts down from the stored count; a count of 0 or below yields an empty map.
        for (int i = in.readInt(); i > 0; i--) {
            map.put(in.readUTF(), in.readUTF(), in.readBoolean(), in.readUTF(), in.readInt());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (items) {
            dest.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem cacheItem = entry.getValue();
                dest.writeString(entry.getKey());
                dest.writeString(cacheItem.state.name());
                dest.writeInt(cacheItem.downloaded ? 1 : 0);
                dest.writeString(cacheItem.filePath);
                dest.writeInt(cacheItem.progress);
            }
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                // Java evaluates the arguments left to right, which keeps the reads in the order
                // writeToParcel wrote them: URI, status, flag, path, progress.
                map.put(source.readString(), source.readString(), source.readInt() != 0,
                        source.readString(), source.readInt());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
