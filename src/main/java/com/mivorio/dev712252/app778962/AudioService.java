/*
 * Runs one MediaPlayer at a time. playTrack saves the old track's position and releases its
 * player, picks a data source, then prepares asynchronously; onPrepared seeks to the saved start
 * and begins playback. Every state change goes through setState, which mirrors it into the
 * playlist and broadcasts it with the player type. Completion and errors both release the player;
 * completion always asks the playlist for the next index, while errors do so only with auto-resume
 * on. The cache service is bound in onCreate and may still be null early, so each use of it is
 * guarded.
 */
package com.mivorio.dev712252.app778962;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset, the cache's downloaded copy
 * of a stream file, or the stream URL. Started with the action intents below and bound by the
 * audio screen; every change goes out as a broadcast. Positions are kept in AudioCacheService so
 * a track resumes where it was paused or stopped.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum State {Preparing, Playing, Paused, Stopped}

    static final String ACTION_PLAY = "com.mivorio.dev712252.app778962.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev712252.app778962.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev712252.app778962.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev712252.app778962.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev712252.app778962.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev712252.app778962.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev712252.app778962.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev712252.app778962.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev712252.app778962.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev712252.app778962.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev712252.app778962.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev712252.app778962.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev712252.app778962.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev712252.app778962.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev712252.app778962.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev712252.app778962.broadcast.ERROR";

    /**
     * Errors since a client last reset it; with auto-resume on, failing tracks are skipped until
     * it reaches the playlist size.
     */
    public int errorCount;

    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set only when the source is the URI itself, rather than an asset or a cached copy.
     */
    private boolean streaming;
    private boolean autoResume;
    /**
     * The last player type sent with any action; it is echoed in every state broadcast so
     * receivers can tell which player changed.
     */
    private int playerType;
    // Where a track being prepared starts
    private int startPosition;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef; the cast expects AudioCacheService
            // to bind with a ServiceBinder wrapping itself.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so onDestroy unbinds only a connection that was made. Until onServiceConnected
        // runs, cacheService stays null, so cached copies and saved positions are skipped.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service, the same wrapper type the
        // cache connection unwraps through serviceRef.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The position is saved before the player is released, because saveProgress reads it from
        // the player.
        saveProgress();
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            // Any action may carry a player type; when the extra is absent, the previous type is
            // kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A -1 from the playlist, or a missing playlist, ends in playTrack's unknown-track
            // error.
            playTrack(playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            playTrack(playlist == null ? -1 : playlist.previous());
        }
        // START and unknown actions only create the service
        return START_NOT_STICKY;
    }

    /**
     * PLAY: -1 resumes a paused track or plays the playlist's current track (the first when none
     * is selected). The track already playing or preparing goes on; a paused one resumes.
     */
    private void play(int index) {
        if (index == -1) {
            if (state == State.Paused) {
                resume();
                return;
            }
            // Example: a current index of -1 (nothing selected) becomes 0; with no playlist, -1
            // flows into playTrack and is reported as an error.
            index = playlist == null ? -1 : Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // Requires an existing player, so a track that finished or failed (its player released) is
        // reopened instead.
        if (item != null && player != null && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            } else {
                // Re-broadcasts the unchanged state, so a client that asked to play still gets an
                // update.
                setState(state);
            }
        } else {
            playTrack(index);
        }
    }

    // Starts the track at index from its saved position
    private void playTrack(int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            // Counts toward errorCount through reportError but does not skip to another track.
            reportError(getString(R.string.audio_error_unknown_track, index));
            return;
        }
        // Order matters: the old track's position must be saved while the old player and
        // currentItem are still set.
        saveProgress();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Reset before opening, so a failed open leaves no stale start position from the previous
        // track.
        startPosition = 0;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Source choice: the asset from the playlist folder; otherwise the downloaded copy, if
            // the cache marks it complete and the file still exists; otherwise the URI is
            // streamed.
            streaming = false;
            if (item.isAsset()) {
                // Example: folder "rock" and uri "a.mp3" open asset "rock/a.mp3"; a null or empty
                // folder opens "a.mp3" at the asset root.
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri;
                // The asset descriptor is closed once setDataSource returns. Offset and length
                // select the asset's bytes within the file the descriptor points to.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cacheService != null
                    && cacheService.isDownloaded(item.uri)
                    && new File(cacheService.getFilePath(item.uri)).exists()) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            reportError(getString(R.string.audio_error_cannot_open, item.title));
            skipFailedTrack();
            return;
        }
        // The saved position is read only after the source is set; live streams always start at 0.
        if (cacheService != null && !item.type.isLiveStream()) {
            startPosition = cacheService.getItem(item.uri).progress;
        }
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(intent);
        // Broadcast order is the track index first, then the Preparing state, then the title.
        setState(State.Preparing);
        intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
        // Returns at once; onPrepared or onError follows through the player's callbacks.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Example: a saved 30000 ms on a 25000 ms track, or a duration of -1, means no seek, and
        // the track starts at 0.
        if (startPosition > 0 && startPosition < mp.getDuration()) {
            mp.seekTo(startPosition);
            broadcastPosition(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * A finished track starts over from 0 next time; then the playlist picks what follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (cacheService != null && currentItem != null) {
            cacheService.setProgress(currentItem.uri, 0);
        }
        releasePlayer();
        setState(State.Stopped);
        // A -1 means the playlist has nothing to follow, and playback stays stopped.
        int next = playlist == null ? -1 : playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (next != -1) {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(State.Stopped);
        reportError(getString(R.string.audio_error_playing, currentItem == null ? "" : currentItem.title));
        skipFailedTrack();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // With auto-resume on, a failed track is skipped until as many errors as tracks were counted
    private void skipFailedTrack() {
        // Example: on a 5-track playlist with auto-resume on, skipping stops once errorCount
        // reaches 5. This service never resets the count itself.
        if (autoResume && playlist != null && errorCount < playlist.size()) {
            playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
    }

    private void pause() {
        // Pausing anything but a playing track does nothing, so a track that is still preparing
        // cannot be paused.
        if (state == State.Playing) {
            player.pause();
            saveProgress();
            setState(State.Paused);
        }
    }

    /**
     * Both callers check for the Paused state first, and a paused track still has its player.
     */
    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        saveProgress();
        releasePlayer();
        setState(State.Stopped);
    }

    // Keeps the position of the loaded track in the cache, except for live streams
    private void saveProgress() {
        if (cacheService != null && currentItem != null && !currentItem.type.isLiveStream()
                && (state == State.Playing || state == State.Paused)) {
            cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's playerState is kept equal to this service's state on every change.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private void reportError(String message) {
        // Every reported error counts toward the auto-resume skip limit, unknown-track errors
        // included.
        errorCount++;
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // The default category is added so receivers whose filters list it match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * With auto-resume on, a track that fails to open or play is skipped.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    private boolean isPrepared() {
        // A preparing player has no usable position or duration yet, so only Playing and Paused
        // count.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * Playback position in ms, -1 when no prepared track.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Track length in ms, -1 when unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks the loaded track; one still preparing starts there.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        } else {
            // Before preparation finishes, the seek is stored as the start position and applied in
            // onPrepared.
            startPosition = ms;
        }
        broadcastPosition(ms);
    }

    /**
     * True while a track is loaded (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True when the loaded track comes from the network.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /**
     * The loaded track's title (its uri when untitled), or the no_track text.
     */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        // Example: an untitled stream shows its URL.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * The track last loaded, null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults without a playlist: repeat is OFF here and shuffle is SEQUENTIAL below.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist, the mode is dropped, not kept for later.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
