package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ordered list of tracks with a current position and the shuffle and repeat modes. Built by
 * Expander from the track arrays, saved and read back by Serializer.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC, MANUAL}

    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Identity keys (class name, folder and track uris) that matches compares, per playlist.
     */
    private static final Map<Playlist, String> keys =
            Collections.synchronizedMap(new WeakHashMap<Playlist, String>());

    public String id;
    public String title;
    public String source;
    public String folder;
    public String className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int state;
    public int options;
    public Bundle extras;
    public int flags;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Always -1 or a valid index into items. setCurrentIndex and the stepping methods keep it so.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Rebuilds the playlist that Serializer.load has read.
     */
    public Playlist(Serializer serializer, Context context) {
        JSONObject json = serializer.json;
        id = json.optString("id", null);
        title = json.optString("title", null);
        source = json.optString("source", null);
        folder = json.optString("folder", null);
        className = json.optString("className", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a constant. A
        // missing key falls back to the field's default.
        expandMode = ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        timestamp = json.optLong("timestamp");
        state = json.optInt("state");
        options = json.optInt("options");
        flags = json.optInt("flags");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            // Missing strings become empty strings, not null.
            builder.file = o.optString("uri");
            builder.title = o.optString("title");
            builder.description = o.optString("description");
            builder.album = o.optString("album");
            builder.artist = o.optString("artist");
            builder.year = o.optString("year");
            builder.type = AudioItem.TrackType.valueOf(o.optString("type", builder.type.name()));
            items.add(builder.build());
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        // Set after the items are read, since validity depends on their count. An index beyond
        // them becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * Whether the screen takes its playlist from the playlist manager, as the shipped bool
     * resource says.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio296991_playlist_expandable);
    }

    /**
     * Drops the identity keys kept for matches.
     */
    public static void clearCaches() {
        keys.clear();
    }

    /**
     * Same list: same class name, folder and track uris in the same order.
     */
    public boolean matches(Playlist other) {
        // The same instance matches without building a key.
        return other != null && (other == this || getKey().equals(other.getKey()));
    }

    private String getKey() {
        String key = keys.get(this);
        if (key == null) {
            // Null fields append as "null". For example, class A with no folder and one track u
            // gives "A|null|u".
            StringBuilder sb = new StringBuilder().append(className).append('|').append(folder);
            if (items != null) {
                for (AudioItem item : items) {
                    sb.append('|').append(item.uri);
                }
            }
            key = sb.toString();
            keys.put(this, key);
        }
        return key;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * The item at index, null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * The current index, -1 when no track is selected.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range clears the selection.
     */
    public void setCurrentIndex(int index) {
        // For example, with 3 items, 2 is kept while 3 or -5 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Selects the track after the current one (in shuffle order when shuffling) and returns its
     * index. A completed track is selected again under ONE_TRACK. Past the last track a manual
     * step wraps, a completed track wraps only under ALL_TRACKS; otherwise -1 is returned and the
     * selection is kept.
     */
    public int next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // Repeating one track applies only to completion. A manual step still moves on.
        if (reason == AdvanceReason.COMPLETED
                && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track the position starts at -1, so the step lands on the first track in
        // play order.
        int position = getOrderPosition() + 1;
        if (position >= size) {
            // For example, with 3 tracks at the last one, a completed track stops with -1 unless
            // repeating all, while a manual step wraps to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // Maps the play-order position back to an item index.
        currentIndex = getTrackAt(position);
        return currentIndex;
    }

    /**
     * Selects the track before the current one, wrapping to the last, and returns its index
     * (-1 for an empty list).
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        int position = getOrderPosition() - 1;
        // From the first track, or with none selected, this wraps to position size - 1, e.g. 2 for
        // 3 tracks.
        currentIndex = getTrackAt(position < 0 ? size - 1 : position);
        return currentIndex;
    }

    /**
     * Builds a new random play order of all tracks.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Uses the default random source, so each call gives a new order.
        Collections.shuffle(shuffleOrder);
    }

    // Shuffling with an order that does not fit the items builds a new one
    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The sizes differ when items change after shuffling. The rebuilt order covers every index
        // exactly once.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    // Position of the current track in play order, -1 for none
    private int getOrderPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        // Searches the order list, so the cost grows with the list size.
        return isShuffling() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getTrackAt(int position) {
        // position must lie between 0 and size - 1; callers wrap it before calling.
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Writes a playlist as JSON text with the time it was saved, or reads one back.
     */
    public static class Serializer {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile so that a state set from another thread is seen by the read loop.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded file was written (System.currentTimeMillis).
         */
        public long loadedAt;
        private final Playlist playlist;
        JSONObject json;

        public Serializer() {
            this(null);
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True once cancelled; whatever was read is then unusable.
         */
        public boolean isInvalid() {
            return state == State.CANCELLED;
        }

        /**
         * Reads a file written by write from the app's private files. A missing file throws
         * FileNotFoundException, a bad one IOException; both leave the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Checked before each read. A state change from another thread stops reading, and
                // the partial content is then not parsed.
                for (int n; state == State.RUNNING && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                if (state == State.RUNNING) {
                    json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                    // getLong throws when savedAt is missing, so only a file written by write
                    // loads.
                    loadedAt = json.getLong("savedAt");
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                // Bad JSON leaves the state FAILED and is reported as an IOException, like a read
                // error.
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                JSONObject json = new JSONObject()
                        .put("savedAt", System.currentTimeMillis())
                        .put("id", p.id)
                        .put("title", p.title)
                        .put("source", p.source)
                        .put("folder", p.folder)
                        .put("className", p.className)
                        .put("expandMode", p.expandMode.name())
                        .put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name())
                        .put("timestamp", p.timestamp)
                        .put("state", p.state)
                        .put("options", p.options)
                        .put("flags", p.flags)
                        .put("currentIndex", p.currentIndex)
                        .put("items", array);
                if (p.shuffleOrder != null) {
                    // Written only when present. Load then leaves shuffleOrder null, and the next
                    // shuffled step builds a new one.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // Written without a length prefix; load reads to the end of the file.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, type names).
     */
    public static class Expander {
        public enum State {PENDING, RUNNING, EXPANDING, FINISHED, CANCELLED}

        private final String id;
        /**
         * Volatile so that a cancel from another thread is seen between items.
         */
        public volatile State state = State.PENDING;
        public String basePath;
        public List<AudioItem> items;
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String source;
        public int options;
        public Bundle extras;
        public int flags;

        /**
         * An expander for the given screen; its class name is the playlist id.
         */
        public Expander(Context context) {
            this(context.getClass().getName(), 0);
        }

        /**
         * The id is the class name of the screen the playlist belongs to.
         */
        public Expander(String id, int options) {
            this.id = id;
            this.className = id;
            this.options = options;
        }

        /**
         * Builds the items; arrays of different lengths give an empty list. A cancel stops it
         * before the next item and leaves the state CANCELLED.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call leaves the items as they were.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            items = new ArrayList<>();
            // A null array or a length mismatch leaves the items empty but still ends FINISHED.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    // Returns with the items built so far and the state CANCELLED.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws for a type name that is not a TrackType constant.
                    builder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // A cancel arriving during the loop keeps CANCELLED instead of FINISHED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * The playlist with the expander's fields. The tracks' folder is both its source and its
         * folder, so an expander given only the source (as the playlist manager does) keeps it.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // For example, source x with no basePath gives source and folder x, and basePath b
            // with no source gives both b.
            playlist.source = source != null ? source : basePath;
            playlist.folder = basePath != null ? basePath : playlist.source;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            playlist.options = options;
            playlist.extras = extras;
            playlist.flags = flags;
            if (items != null) {
                // Copied so that later changes to the expander's list do not reach the playlist.
                playlist.items = new ArrayList<>(items);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A shuffled playlist gets its order here, so the first step already follows it.
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
