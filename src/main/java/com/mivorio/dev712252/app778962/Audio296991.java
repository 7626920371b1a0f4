/*
 * Drives a playlist screen with a track list, transport buttons and a seek bar, and forwards
 * playback to a bound AudioService while a bound AudioCacheService keeps download records.
 * onCreate either builds a fixed list at once from four string-array resources or asks
 * Audio296991_PlaylistManager to load one. The manager answers by broadcast, and
 * PlaylistManagerReceiver swaps the list in, reconciles it with the service's list and refreshes
 * the adapter. onStart binds both services and registers four receivers, and onStop releases each
 * of them again. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's and the service's playlist. Each row's context menu routes sound-setting, share,
 * track-info, download and player actions through group ids that double as request codes.
 */
package com.mivorio.dev712252.app778962;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio296991 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Passed as the FILENAME extra by startPlaylistLoad, savePlaylist and expandPlaylist, so
     * loading, saving and expanding all address the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio296991_playlist.json";
    /**
     * Cache file the bound AudioCacheService is asked to hold. cacheConnection compares it with
     * the service's loadedFile to choose between loading it, saving the other file first, or
     * syncing straight away.
     */
    private static final String CACHE_FILE = "Audio296991_cache.dat";
    /**
     * Base path given to both Playlist.Expander objects built here: the synchronous one in
     * onCreate and the one handed to the manager by expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Audio296991/playlist_778962_712252_296991";
    /**
     * Named preferences file for the shuffle and repeat modes. It is separate from getPreferences,
     * which holds the list scroll index, the player state and the current track.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev712252.app778962.AudioActivity";
    /**
     * The bundle keys below are written in onSaveInstanceState and read back in onCreate, so the
     * track-info dialog contents, the refresh spinner flags and the status text survive
     * recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_JSOUP_HTML = "LastBad7Html";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * These keys hold ShuffleMode.name() and RepeatMode.name(). The getters read them back with
     * valueOf, which throws IllegalArgumentException for a stored name that matches no constant.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Managed dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog
     * fills it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
    /**
     * Request codes double as context-menu group ids. onPlaylistContextMenu adds each entry with
     * one of these as its group and the row position as its item id, and onContextItemSelected
     * switches on the group. Codes 1 to 3 are also passed to requestPermissions, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SHARE = 4;
    private static final int REQUEST_PLAYLIST_TRACK_INFO = 6;
    private static final int REQUEST_DOWNLOAD_TRACK = 11;
    private static final int REQUEST_DOWNLOAD_ONLY_TRACK = 12;
    private static final int REQUEST_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int REQUEST_PLAY_TRACK = 14;
    private static final int REQUEST_RESUME_TRACK = 15;
    private static final int REQUEST_PAUSE_TRACK = 16;
    private static final int REQUEST_STOP_TRACK = 17;
    private static final int REQUEST_RESET_TRACK = 18;
    private static final int REQUEST_DELETE_DOWNLOADED_TRACK = 19;
    /**
     * Request code for startActivityForResult on the system write-settings screen. Its value
     * differs from every menu group, so onActivityResult can recognise the return.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * 24 × 60 × 60 × 1000 milliseconds. It is the maximum playlist age passed to the manager on a
     * normal create and on restart.
     */
    private static final long ONE_DAY = 86400000L;

    private static boolean initialLoad = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static MivorioActivity.NavigationHelper parentLookup = new MivorioActivity.NavigationHelper();

    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state, and the
     * receivers compare it with the no_track string before blanking the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Set when playerConnection connects and cleared in onDestroy. It is null before the bind
     * completes, so callers test it first.
     */
    private AudioService audioService;
    /**
     * Set from bindService's return in onStart and again when the connection arrives. onStop reads
     * it to decide whether to save the cache and unbind.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null until cacheConnection connects. Download and delete actions
     * call it directly when present and otherwise send an intent to the service.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync task is kept. startCacheSync cancels the previous task before starting
     * another, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them and onPrepareDialog copies them
     * into the views. They are saved in the instance state, so a recreated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. onContextItemSelected sets it before showing the
     * progress dialog, and onPrepareDialog reads it to choose a lookup task. A value restored in
     * onCreate makes the playlist load with a maximum age of zero.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * URI of a page whose info lookup failed. isNewHtml compares against it so that
     * onPrepareDialog shows the stored title and description instead of fetching that page again.
     * It is volatile, so a write made on another thread becomes visible to the UI thread, and it
     * is saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is loaded and expanded through the manager service rather than built in
     * onCreate. It also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter call or service connection starts playback at track 0 and
     * clears the flag. onCreate resets it to false.
     */
    private boolean waitingForRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu exists.
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for playlists that the manager
     * expands.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and it is
     * saved so that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Resource id of the app name, looked up once in onCreate; -1 means it has not been looked up
     * yet. It feeds the fallback share text.
     */
    int appNameResId = -1;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Sound-setting action waiting on a permission prompt: the request code and the row position.
     * -1 in either means nothing is pending, and the paths that finish or abandon the action set
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Control views cached on first lookup. onStop drops seekBar and trackTitleView so they are
     * found again, which also makes updateSeekBar refresh the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the shown text instead of queuing another
     * toast.
     */
    private Toast toast = null;
    /**
     * Tint colours used before applyThemeColors computes them from the theme or the toolbar
     * swatch. The shuffle and repeat indicators use inactiveColor when off and activeColor when
     * on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound once the
     * connection arrives. Together they stop onStart from binding twice and let onStop unbind a
     * bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink tick to alternate the current-time view between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, which is the main thread. Lookup results and error toasts are posted through
     * it so they can touch views.
     */
    private final Handler handler = new Handler();

    // Device rotation
    private int lastRotation = -1;

    // ServiceConnection callbacks
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread when AudioService binds. It caches the service, refreshes the
        // seek bar and then reconciles playlists. An empty service list takes this activity's
        // list, and a matching one replaces this activity's list so that both share one object. A
        // service list that does not match is left playing untouched.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the service; a
            // binder of any other type would throw ClassCastException here.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // The seek bar could not be enabled earlier, because audioService was null until this
            // point.
            updateSeekBar();
            AudioService.State state = audioService.getState();
            // A paused player starts the time blink straight away instead of waiting for the next
            // state broadcast.
            if (state == AudioService.State.Paused) {
                startBlink();
            }
            // Try to sync playlist positions
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    // No service playlist
                    audioService.setPlaylist(playlist);
                    // The error count is cleared with each hand-over of a playlist in this class,
                    // and auto-resume is switched off here as well.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // We are in sync
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A play request that was deferred until the service existed now starts at the
                // first track.
                if (waitingForRefresh) {
                    playTrackAt(0);
                    waitingForRefresh = false;
                }
            }
            // Both getters read preferences first, so the indicators show the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once AudioCacheService binds, this makes sure CACHE_FILE is the cache the service holds
     * before syncing. With nothing loaded it starts loading; with another file loaded it queues
     * CACHE_FILE as pendingFile and saves the loaded file first; with the same file it syncs at
     * once. After a load, the BROADCAST_LOADED receiver starts the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = Audio296991.this.cacheService;
            String fileToLoad = CACHE_FILE;
            if (fileToLoad.length() > 0) {
                if (cacheService.loadedFile == null
                        || cacheService.loadedFile.length() == 0) {
                    // Load the cache
                    cacheService.startLoading(fileToLoad);
                } else if (!fileToLoad.equals(cacheService.loadedFile)) {
                    // Save the current cache off, then load file to load
                    cacheService.pendingFile = fileToLoad;
                    cacheService.startSaving(cacheService.loadedFile);
                } else {
                    // No need to load the cache
                    cacheService.pendingFile = "";
                    startCacheSync();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag set to false lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Handler callbacks
    private Runnable progressUpdater = new Runnable() {
        // Reads the player position once per run and shows it on the seek bar and the time label.
        // It reposts itself after 1000 ms only while the service reports playing, so pausing or
        // stopping ends the loop, and updateSeekBar starts it again.
        @Override
        public final void run() {
            if (audioService != null
                    && seekBar != null) {
                int ms = audioService.getPosition();

                // -1 means the service has no position; the label then shows 0:00.
                if (ms != -1) {
                    seekBar.setProgress(ms);
                    setCurrentTime(TimeFormatter.format(ms));
                } else {
                    seekBar.setProgress(ms);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. startBlink schedules
     * the tick through the controller's handler and interval, and cancelBlink removes it and
     * leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Methods and classes
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present, then appends the
        // URI when the item allows sharing it, and wraps the result in the listening_to string.
        // For example, title Song with no album, artist Band and year 1999 gives Song (Band,
        // 1999), while a title alone stays Song.
        String text;
        // A null item, or an item with neither a title nor a URI, yields an empty string, so the
        // callers fall back to the app name.
        if (item != null) {
            text = item.title;
            if (text != null
                    && text.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean haveAlbum = albumText != null
                        && albumText.length() > 0;
                boolean haveArtist = artistText != null
                        && artistText.length() > 0;
                boolean haveYear = yearText != null
                        && yearText.length() > 0;
                if (haveAlbum
                        || haveArtist
                        || haveYear) {
                    // Parts are joined with ", " in the fixed order album, artist, year, and the
                    // parentheses are added only when at least one part is present.
                    String details = text + " (";
                    if (haveAlbum) {
                        details = details + albumText;
                        if (haveArtist) {
                            details = details + ", " + artistText;
                        }
                        if (haveYear) {
                            details = details + ", " + yearText;
                        }
                    } else if (haveArtist) {
                        details = details + artistText;
                        if (haveYear) {
                            details = details + ", " + yearText;
                        }
                    } else if (haveYear) {
                        details = details + yearText;
                    }
                    text = details + ")";
                }
                // The URI follows after one space, giving text such as Song (Band) followed by the
                // stream's URI.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else if (item.uri != null
                    && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        // An empty result is returned as is rather than as an empty listening_to sentence, so
        // callers can test length() == 0 for their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Continues a sound-setting action once external storage can be written. The request code and
     * position are stored first so that the rationale dialog and onRequestPermissionsResult can
     * find them. When the permission is already held, it calls setRingtone with the matching
     * RingtoneManager type and clears the pending pair.
     */
    private void checkStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the user
            // sees the explanation before the system prompt appears again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why storage access is needed
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both buttons share this listener (see showConfirmDialog), so which tells
                        // them apart; anything other than OK abandons the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is the code passed into this method, so the
                                // later permission result maps back to the same sound type.
                                ActivityCompat.requestPermissions(Audio296991.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // For example, request code 3 for row 5 calls setRingtone(5, TYPE_ALARM). An
                // unknown code sets nothing but still clears the pending pair below.
                case REQUEST_SET_RINGTONE:
                    setRingtone(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset pending request and action
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio296991_PlaylistManager to load the stored playlist with the given maximum age. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist. onCreate passes ONE_DAY, or
     * 0 when track info is showing, and onRestart passes ONE_DAY.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.LOAD",
                null,
                this,
                Audio296991_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the result of a finished lookup. It clears the lookup state, then on the
     * handler's thread swaps the progress dialog for the info dialog. Metadata other than the
     * empty instance yields the title, a blank line and the description, plus a five-line listener
     * status block; without metadata only the item title shows. Artist, album and year are set to
     * empty here, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item,
                       final TrackMetadata trackInfo) {
        trackInfoTaskRef = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next lookup
                    // gets a freshly created one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                    String description = "";
                    String newline = System.getProperty("line.separator");
                    if (trackInfo != null
                            && trackInfo != TrackMetadata.empty()) {
                        if (trackInfo.getDescription().length() > 0) {
                            description = item.title + newline + newline + trackInfo.getDescription();
                        } else {
                            description = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(trackInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.totalListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoTitle = description;
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top; onSaveInstanceState later replaces this value
                    // with the live scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last page whose lookup failed. A null URI
     * gives false, which sends onPrepareDialog down the no-fetch path.
     */
    private boolean isNewHtml(String uri) {
        return uri != null
                && !uri.equals(lastBadHtml);
    }

    /**
     * The finished lookup's task is dropped, as showTrackInfo does first.
     */
    void clearTrackInfoTask() {
        trackInfoTaskRef = null;
    }

    /**
     * The item being looked up is dropped, as showTrackInfo does first.
     */
    void clearGettingTrackInfo() {
        gettingTrackInfo = null;
    }

    /**
     * A new result opens scrolled to the top, as in showTrackInfo.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks the file system for the file that the cache service maps this URI to. It returns
     * false when the service is unbound or the URI is null or empty. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null
                && uri != null
                && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Explains why the write-settings permission is needed and, on OK, opens the system screen for
     * this app with request code 50. The pending request and position survive the trip, and
     * onActivityResult re-checks canWriteSettings before continuing into the storage check.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface,
                                int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev712252.app778962"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylistWithPlaylist(Playlist newPlaylist) {
        // There are three outcomes. If this activity's list equals the service's list field for
        // field, newPlaylist keeps its own index. If it does not, and newPlaylist does not match
        // the service list, nothing is handed over. Otherwise the current track's index is sought
        // in newPlaylist. Apart from the early return, the service receives newPlaylist and its
        // error count is reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCaches();
                Playlist current = playlist;
                boolean same;
                // The same object counts as equal without a field comparison, and a null list
                // never does.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    same = EqualityUtils.areEqual(servicePlaylist.title, current.title)
                            && EqualityUtils.areEqual(servicePlaylist.source, current.source)
                            && EqualityUtils.areEqual(servicePlaylist.expandMode, current.expandMode)
                            && EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
                            && EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualityUtils.areEqual(servicePlaylist.timestamp, current.timestamp)
                            && EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualityUtils.areEqual(servicePlaylist.state, current.state)
                            && EqualityUtils.areEqual(servicePlaylist.items, current.items)
                            && EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    same = false;
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it points at the item the service is
                    // playing. For example, an index of 3 that holds the playing track is carried
                    // over to newPlaylist as 3. Only an index of -1 or a mismatch starts the
                    // search.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex:
                    {
                        if (index == -1
                                || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findByItem:
                                {
                                    // First pass: item equality. break findByItem leaves index at
                                    // the match, while falling out of the loop reaches the -1
                                    // below.
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findByItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Not found by item, so compare by name
                                    String trackName = currentItem.uri;
                                    if (newPlaylist.items != null && trackName != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (trackName.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // This is reached also when the service has no playlist, so a list is handed over in
            // that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Sets the chosen row as ringtone, notification or alarm sound by sending the item, the list
     * folder and the type to SetRingtoneService; its result comes back as a broadcast to
     * SetRingtoneReceiver. It refuses with a long toast when external storage is not mounted, when
     * there is no list or item, when the item is a live stream, and for ringtones on a device
     * without a phone radio.
     */
    private void setRingtone(int position,
                             int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev712252.app778962.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev712252.app778962.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev712252.app778962.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no such view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; this is the view that the blink toggles.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * is playing this activity's list, so while another list plays, the play button stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying) && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null
                && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The running flag keeps a second call from scheduling a second tick chain while one is
     * pending.
     */
    private void startBlink() {
        if (blinkController != null) {
            BlinkController controller = blinkController;
            if (!controller.running) {
                controller.handler.postDelayed(controller.runnable, controller.interval);
                controller.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it removes pending ticks
     * and forces the view visible, so a pause that ends mid-blink leaves the time shown.
     */
    private void cancelBlink() {
        if (blinkController != null && currentTimeView != null) {
            BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.runnable);
            controller.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means no swatch: the active colour then comes from the toolbar theme's primary text
     * colour when that theme attribute resolves. The inactive colour is the theme's secondary text
     * colour derived from it, or equals the active colour when the attribute is absent. Controls
     * and times get the active tint, and the shuffle and repeat indicators get the inactive tint
     * until their update methods retint them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyle(this, attr));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyle(this, attr), activeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode
     * restore the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, then redraws the
     * indicator, stores the mode with a synchronous commit and shows the optional message. When
     * shuffle is switched on, both lists are shuffled, and the service list copies this list's
     * shuffle order when the lengths agree, so both follow the same sequence.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Set the service playlist's shuffled list to match the
                // current shuffle, if possible. If not possible, build
                // a random list.
                boolean copiedList = false;
                Playlist currentPlaylist = playlist;
                if (currentPlaylist != null
                        && currentPlaylist.shuffleOrder != null) {
                    // Example: a 10-entry order is copied to a service list with 10 items or with
                    // none, but for 12 items the service shuffles on its own.
                    if (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0
                            || currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        copiedList = true;
                    }
                }
                if (!copiedList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on this list, redraws the indicator and stores the
     * name with a synchronous commit, so getRepeatMode reads it back on the next call.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode,
                               String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toast messages. Any other
     * value throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeText = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeText;
    }

    /**
     * Always returns audio_event.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Keeps the text in statusText even when the view is missing, so it is saved with the instance
     * state and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects position in this list. If the adapter's list has an item there and the service is
     * bound, it hands the list to the service and starts it with the PLAY action and TRACK_INDEX.
     * If the connection has not arrived yet, the same intent binds the service so that the seek
     * bar updates on connection. Without a service reference nothing plays.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter pAdapter = (PlaylistAdapter) adapter;
            if (pAdapter != null) {
                Playlist listPlaylist = pAdapter.playlist;
                if (listPlaylist != null) {
                    item = listPlaylist.getItem(position);
                }
            }
        }
        if (item != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev712252.app778962.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar call setTrackTitle with
            // the new now-playing text.
            if (trackTitleView != null) {
                trackTitleView = null;
            }
            // Update seek bar as soon as service is bound
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The list travels through the manager's static holder rather than the intent, so it must be
     * set before startService; the manager then writes it to PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.SAVE",
                null,
                this,
                Audio296991_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio296991_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296991_activity_title);
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, the request is remembered
     * and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the view and drops any remembered request, so a menu built later starts without
     * the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when both the service and this list exist and this list matches the service's
     * list; Playlist.matches decides what counts as the same list.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService audioService = this.audioService;
        Playlist playlist = this.playlist;
        if (audioService != null
                && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets up views and listeners, restores saved state and then obtains the playlist. An
     * expandable list is loaded asynchronously through the manager, while a fixed one is built
     * here from four parallel string arrays. If the manager is still busy from an earlier
     * instance, no new load starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio296991_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The controls layout is inflated in place of the stub; View.NO_ID keeps the inflated
            // root's own id instead of assigning a new one.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppResources.getResourceId(this);
        }

        // Restore state if there is any saved
        boolean showInfoOnResume = false;
        // Restores the dialog contents, lookup state, spinner flags and status text saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_JSOUP_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // A lookup still running at recreation counts as showing info, which forces a fresh
            // load below.
            showInfoOnResume = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // Load or expand the playlist
        waitingForRefresh = false;
        // When the manager is still loading or expanding, for example after a rotation, its
        // broadcast will deliver the list, so only the flags and spinner are restored here.
        boolean isManagerRunning = Audio296991_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerRunning) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSecs = ONE_DAY;
                if (showingTrackInfo
                        || showInfoOnResume) {
                    // Showing track info, reset age to zero
                    maxAgeMilliSecs = 0;
                }
                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                // Non-expandable lists are built synchronously on the main thread from the track
                // arrays.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.basePath = PLAYLIST_FOLDER;
                expander.state = Playlist.Expander.State.EXPANDING;

                // Expand local playlist
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio296991_track_files);
                String[] titles = resources.getStringArray(R.array.Audio296991_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio296991_track_descriptions);
                String[] trackTypeNames = resources.getStringArray(R.array.Audio296991_track_types);
                expander.items = null;
                expander.state = Playlist.Expander.State.EXPANDING;

                expand:
                {
                    // The four arrays must have equal lengths, otherwise expander.items stays
                    // null. Entry i takes files[i], titles[i], descriptions[i] and
                    // trackTypeNames[i], so entry 2 is built from the third element of each.
                    // TrackType.valueOf throws for a type name that matches no constant.
                    if (files != null
                            && titles != null
                            && descriptions != null
                            && trackTypeNames != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == trackTypeNames.length) {
                        expander.items = new ArrayList<>(files.length);

                        int count = files.length;
                        for (int i = 0; i < count; i++) {
                            if (expander.state == Playlist.Expander.State.CANCELLED) {
                                break expand;
                            }
                            String fileName = files[i];
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypeNames[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.file = fileName;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = trackType;

                            expander.items.add(builder.build());
                        }
                    }
                    // The timestamp and FINISHED are set whether or not the arrays were usable;
                    // only a cancel break skips them.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.Expander.State.FINISHED;
                }

                // Modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                // A fixed list gets its adapter here; expandable lists get theirs from
                // PlaylistManagerReceiver.
                refreshAdapter();
            }
        } else {
            // A fresh start while the manager is busy derives the flags anew, while a restored
            // start keeps the saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // The spinner marks expansion only; a plain load shows none.
            if (Audio296991_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set raise/lower volume to change stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A vibrant colour other than -1 becomes the controls bar background. The muted colour goes to
     * applyThemeColors, where -1 falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor,
                                        int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    /**
     * Builds the two managed dialogs. The progress dialog is indeterminate, and cancelling it
     * cancels the lookup task and removes the dialog. The info dialog inflates audio_track_info
     * into trackInfoView, which is kept so onPrepareDialog and onSaveInstanceState can reach its
     * views; OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task if it is running
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog each time it is shown. In the info dialog, the artist, album, year, status
     * and description sections each have a heading, a divider and a text view; a section is shown
     * with its text when the text is non-empty and set to GONE otherwise. For the progress dialog,
     * it starts the lookup task that suits gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title shows the track_has_no_title string
                            // instead.
                            if (trackInfoTitle != null
                                    && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (descText != null) {
                                descText.setText(trackInfoDescription);
                                descText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the new text has
                                    // been laid out, because before layout there is no content
                                    // height to scroll through. The offset is restored only when a
                                    // description exists.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (descText != null) {
                                descText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS_ID:
                // Live streams go to RemoteTrackInfoTask unless their URI failed before. Built-in
                // assets go to LocalTrackInfoTask and other URLs to StreamTrackInfoTask. Each task
                // is stored in trackInfoTaskRef so that cancel can reach it.
                final AudioItem infoItem = gettingTrackInfo;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        // Is a live stream URL
                        if (isNewHtml(infoItem.uri)) {
                            gettingTrackInfo = infoItem;
                            RemoteTrackInfoTask taskRef = new RemoteTrackInfoTask(new TrackInfoTaskListener(this, infoItem));
                            trackInfoTaskRef = taskRef;
                            taskRef.execute(new String[]{infoItem.uri});
                        } else {
                            // We know this page wasn't good, so it is not fetched again: only
                            // title and description are shown
                            handler.post(new ShowTrackInfoRunnable(this, infoItem));
                        }
                    } else {
                        gettingTrackInfo = infoItem;
                        TrackInfoCallback taskListener = new TrackInfoCallbackImpl(this, infoItem);
                        if (infoItem.isAsset()) {
                            // ...built-in file
                            LocalTrackInfoTask taskRef = new LocalTrackInfoTask(taskListener);
                            trackInfoTaskRef = taskRef;
                            try {
                                // Asset paths are relative to the list folder: folder music with
                                // URI a.mp3 opens music/a.mp3, and an empty folder leaves the URI
                                // as is.
                                String fileName = infoItem.uri;
                                String fileFolder = playlist.folder;
                                if (fileFolder != null
                                        && fileFolder.length() > 0) {
                                    fileName = fileFolder + "/" + fileName;
                                }
                                // openFd throws when the asset is missing, and also for an asset
                                // stored compressed; both cases land in the catch below.
                                taskRef.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ex) {
                                // File not found... move on
                                ex.printStackTrace();
                                // Clearing the lookup state leaves nothing for the progress
                                // dialog's cancel or onDestroy to cancel.
                                trackInfoTaskRef = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String message = getString(R.string.error_getting_track_info) + "\n" +
                                                    "\n" +
                                                    "File: " + AudioItem.getFileName(infoItem.uri) + "\n" +
                                                    "Could not be found.";
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                            showToast(message);
                                        }
                                    });
                                }
                            }
                        } else {
                            // ...stream URL
                            StreamTrackInfoTask taskRef = new StreamTrackInfoTask(taskListener);
                            trackInfoTaskRef = taskRef;
                            taskRef.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed and a toast says
                    // that the current track cannot be identified.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.error_getting_track_info)
                                        + "\n\n"
                                        + "Current track cannot be identified.";
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                                showToast(message);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being handed over across a configuration change; onPause sets the
     * flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds AudioService and AudioCacheService, and registers the four
     * receivers. Each step is guarded so a repeated onStart does not bind or register twice, and
     * onStop releases them. The final updateSeekBar shows the current state, or keeps the bar
     * disabled while the service is not connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound
                && !serviceBindRequested) {
            serviceBindRequested = true;
            // Bound with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not already running.
            Intent intent = new Intent("com.mivorio.dev712252.app778962.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev712252.app778962.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712252.app778962.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev712252.app778962.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev712252.app778962.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev712252.app778962.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev712252.app778962.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The cache service is bound beside the audio service
        if (!cacheBound) {
            // cacheBound records whether the bind request was accepted, before the connection
            // itself arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for audio cache broadcasts
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Register for ringtone setting broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712252.app778962.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev712252.app778962.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update seek bar
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running lookup so it stops working for a destroyed activity, and drops the service
     * reference; unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        gettingTrackInfo = null;

        this.audioService = null;
    }

    /**
     * Inflates the menu and shows share as an action. It keeps the refresh item only when
     * needRefreshAction is set, and replays a spinner request made before the item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This call is MivorioActivity's own overload taking the inflater.
        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Asks the manager to expand the list from the four array resources and to save it to
     * PLAYLIST_FILE afterwards. The expander built here sets only path, modes and class name, not
     * items, and is published through the manager's static holder on the main thread before the
     * service starts. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio296991_PlaylistManager.class);
        // Create expander on UI thread
        {
            Playlist.Expander expander = new Playlist.Expander(this);
            expander.basePath = PLAYLIST_FOLDER;
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            Audio296991_PlaylistManager.setCurrentPlaylist(expander.build());
        }
        // Resource ids travel in the intent rather than the array contents.
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296991_track_files);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296991_track_titles);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296991_track_descriptions);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296991_track_types);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Handles the options menu; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can scroll back to it once
                // the expanded list arrives.
                savePreferences();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat entries need a list; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop needs a bound service, but the item counts as handled even without one.
            case R.id.stop: {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.share: {
                // Share text comes from the service when it has a track, skipping the no_track
                // placeholder and adding a shareable URI. Otherwise it comes from this list's
                // current item, and failing both it names the app.
                String sharedText = "";
                AudioService serviceRef = audioService;
                if (serviceRef != null
                        && serviceRef.hasTrack()) {
                    String nowPlayingText = serviceRef.getNowPlayingText();
                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = serviceRef.getCurrentItem();
                    if (currentItem != null
                            && currentItem.shouldShareUri()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        sharedText = getNowPlayingText(currentItem);
                    }
                }
                // Falls back to listening to the app name, the same fallback that the row share
                // uses.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            AppResources.getName(this,
                                    appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * From API 23, changing system sounds needs the special write-settings grant; earlier versions
     * have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The group id names the action and the item id is the row position, as set in
     * onPlaylistContextMenu. Sound entries first need write-settings, then storage permission, and
     * then call setRingtone. Choosing alarm on row 4 runs checkStoragePermissionThenSet(3, 4),
     * which ends in setRingtone(4, TYPE_ALARM). Known groups return true; others go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case REQUEST_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;

                case REQUEST_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        // A row share describes that row through getNowPlayingText, not the item
                        // the service is playing.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String sharedText = getNowPlayingText(trackItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            AppResources.getName(this,
                                                    appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                        sharedText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case REQUEST_PLAYLIST_TRACK_INFO:
                    if (playlist != null) {
                        // gettingTrackInfo must be set before showDialog, because onPrepareDialog
                        // reads it to pick the lookup task.
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            boolean canGetTrackInfo = trackItem.type.isLiveStream();
                            gettingTrackInfo = trackItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;

                case REQUEST_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            // Download and autoplay
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri,
                                        false,
                                        true);
                            } else {
                                // On the intent path, autoplay travels in the AUTOPLAY extra.
                                // AudioCacheServiceReceiver starts the track when a download
                                // broadcast arrives with that extra set to true.
                                Intent intent = new Intent("com.mivorio.dev712252.app778962.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712252.app778962.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.mivorio.dev712252.app778962.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case REQUEST_DOWNLOAD_ONLY_TRACK:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null
                                && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Download without autoplay
                            if (cacheService != null) {
                                cacheService.downloadItem(trackItem.uri,
                                        false,
                                        false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712252.app778962.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712252.app778962.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.mivorio.dev712252.app778962.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case REQUEST_CANCEL_DOWNLOAD_TRACK:
                    // Cancelling needs the bound cache service to read the row's status; without
                    // it, the choice does nothing.
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            AudioCacheService service = cacheService;
                            String fromUri = trackItem.uri;
                            if (service.cacheStore != null
                                    && fromUri != null
                                    && fromUri.length() > 0) {
                                // Only an entry in the DOWNLOADING state gets the CANCEL sent to
                                // FileDownloader; other states are left as they are.
                                CacheItem.Status state = service.cacheStore.getStatus(fromUri);
                                if (state != CacheItem.Status.QUEUED
                                        && state == CacheItem.Status.DOWNLOADING) {
                                    // Cancel immediately during downloading
                                    Intent intent = new Intent("com.mivorio.dev712252.app778962.FileDownloader.action.CANCEL",
                                            null,
                                            service.getApplicationContext(),
                                            FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev712252.app778962.extra.FROM_URI", fromUri);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case REQUEST_PLAY_TRACK:
                    playTrackAt(itemId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case REQUEST_RESUME_TRACK:
                    // Resume also goes through playTrackAt, which sends the PLAY action with the
                    // row index.
                    playTrackAt(itemId);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case REQUEST_PAUSE_TRACK:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; otherwise the choice does nothing.
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentTrack(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case REQUEST_STOP_TRACK:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentTrack(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case REQUEST_RESET_TRACK:
                    if (audioService != null
                            && playlist != null) {
                        boolean reset;
                        // The current track is sought to 0 and its stored progress cleared.
                        // Another row only has its stored progress cleared, which needs the cache
                        // service. Either way, the adapter redraws.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentTrack(itemId)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(itemId), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case REQUEST_DELETE_DOWNLOADED_TRACK:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev712252.app778962.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev712252.app778962.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result straight away, skipping handled
                    // = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener;
     * later calls swap in the current list. It then scrolls to the saved listIndex, runs a
     * deferred play request and starts a cache sync.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                        Audio296991.this,
                        Audio296991.this,
                        playlist);
                recyclerView.setAdapter(adapter);
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Check for pending actions
            if (waitingForRefresh && playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Precedence groups this as stopped, or paused on another list; a service that is
                // playing, or paused on this list, is left alone.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(0);
                }
                waitingForRefresh = false;
            }
            startCacheSync();
        }
    }

    /**
     * Runs the cache sync task once both the list and the bound cache are there.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null) {
            // cancel(true) may interrupt the old task, which also checks isCancelled in its loops.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Preferences decide, defaulting to OFF when nothing is stored. The list, then the service,
     * then OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            AudioService audioService = this.audioService;
            Playlist audioPlaylist = playlist;
            if (audioPlaylist != null) {
                repeatMode = audioPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            AudioService service = audioService;
            Playlist audioPlaylist = playlist;
            if (audioPlaylist != null) {
                shuffleMode = audioPlaylist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The grant is read from canWriteSettings rather than from the result code. If it was given,
     * the pending action continues into the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // Back from the write settings permission screen... see if we got it
            boolean permissionGranted = canWriteSettings();
            if (permissionGranted) {
                if (pendingRequestCode != -1
                        && pendingPosition != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingPosition);
                }
            } else {
                // Reset pending request action
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the control buttons. Play hands this list to the service and starts it at the list's
     * current index, which is 0 without a list. Previous and next move within the service when it
     * plays this list; otherwise they only move this list's selection and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play the current track to create the service
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    // Each play press hands this list to the service before starting it.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // getCurrentIndex can be -1 when no row is selected, and it is sent as is.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev712252.app778962.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.mivorio.dev712252.app778962.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the audio player
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, so the toggle flips the last stored
                // choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ticks the submenu entries from the stored modes each time the menu is prepared, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkItemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItemId = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(checkItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from checkStoragePermissionThenSet. An empty grantResults, as for an
     * interrupted request, counts as a denial. The pending pair is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request action
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On return from the background with an expandable list, the activity expands again if the
     * manager's status is EXPANDED, and reloads with a one-day age if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            LoadStatus playlistStatus = Audio296991_PlaylistManager.getStatus(this);
            if (playlistStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == LoadStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none) for refreshAdapter, plus the
     * list's player state and current index, with a synchronous commit.
     */
    private void savePreferences() {
        // Save the top visible index
        if (layoutManager != null) {
            int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisible == RecyclerView.NO_POSITION) {
                topVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll position when the activity is left.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (gettingTrackInfo != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(EXTRA_LAST_BAD_JSOUP_HTML, lastBadHtml);

        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Undoes onStart. It saves an expandable list, cancels the cache sync, unbinds and
     * unregisters, and drops the cached seek bar and title view so the next start looks them up
     * afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // While the manager is saving or expanding, no second save is started.
        if (playlistExpandable) {
            if (!Audio296991_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service, also when the connection has not arrived yet or was lost
        if (serviceBound
                || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister for events
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unbind from the cache service and its events. The cache is saved first, because the
        // audio service may keep the cache service running.
        if (cacheBound) {
            if (cacheService != null) {
                cacheService.startSaving(cacheService.loadedFile);
            }
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister for ringtone setting events
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for playlist manager events
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (trackTitleView != null) {
            trackTitleView = null;
        }

        if (seekBar != null) {
            seekBar = null;
        }

        hideRefreshAction();
    }

    /**
     * Re-finds the seek bar each time, and enables it only while the service plays this list. The
     * maximum and progress then come from the service, the title is refreshed when trackTitleView
     * was dropped, and the progress loop starts if the track is playing. A user drag seeks the
     * service when this list is playing and updates the time label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        SeekBar seekBar = this.seekBar;
        if (seekBar != null) {
            AudioService audioService = this.audioService;
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Update seek bar progress if there is a track loaded
                if (audioService.hasTrack()) {
                    // Get the max
                    int max = audioService.getDuration();
                    // Bar units are milliseconds: max is the duration and progress the position,
                    // so a drag's progress value is passed straight to seekTo.
                    seekBar.setMax(max);

                    // Update the track title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update position
                    int position = audioService.getPosition();
                    // -1 from the service means no position, and the bar and label then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && Audio296991.this.audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                Audio296991.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // isPlayingThisPlaylist is checked again inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE, as on devices without
     * telephony, gives false.
     */
    private boolean hasPhoneRadio() {
        boolean found = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            found = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return found;
    }

    /**
     * Builds one row's context menu, each entry using a request code as group and the row position
     * as id. Download entries follow the cache state: cancel while downloading, delete when
     * downloaded, otherwise download with and without autoplay. Player entries follow the service:
     * play when the row is not current or the player is stopped, otherwise resume or pause. Stop
     * appears when the row is current and not stopped, and reset for non-live rows that are
     * current or have saved progress. A current paused row thus offers Resume, Stop and Reset.
     */
    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String itemName = item.title;
                menu.setHeaderTitle(itemName);
                menu.add(REQUEST_PLAYLIST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled
                    && hasPhoneRadio()) {
                menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(REQUEST_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Entries that act on a track: the download ones follow its cache status, the player
            // ones the player's state.
            if (item != null) {
                // Without a bound cache service, CacheItem.empty() is used, so the download
                // entries follow its state.
                CacheItem cached = CacheItem.empty();
                if (cacheService != null) {
                    cached = cacheService.getItem(item.uri);
                }
                if (item.isDownloadable()
                        && !item.type.isLiveStream()) {
                    if (cached.state == CacheItem.Status.DOWNLOADING) {
                        menu.add(REQUEST_CANCEL_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cached.downloaded) {
                        menu.add(REQUEST_DELETE_DOWNLOADED_TRACK, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(REQUEST_DOWNLOAD_TRACK, position, 0, R.string.audio_context_menu_download);
                        menu.add(REQUEST_DOWNLOAD_ONLY_TRACK, position, 0, R.string.audio_context_menu_download_only);
                    }
                }
                if (audioService != null) {
                    // current is true only for the row that the service is on within this same
                    // list.
                    boolean current = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentTrack(position);
                    if (!current
                            || audioService.isStopped()) {
                        menu.add(REQUEST_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                    } else if (audioService.isPaused()) {
                        menu.add(REQUEST_RESUME_TRACK, position, 0, R.string.audio_context_menu_resume);
                    } else if (audioService.isPlaying()) {
                        menu.add(REQUEST_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (current
                            && !audioService.isStopped()) {
                        menu.add(REQUEST_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
                    }
                    // Progress above 0 in the cache record lets a row that is not current be reset
                    // too.
                    if (!item.type.isLiveStream()
                            && (current || cached.progress > 0)) {
                        menu.add(REQUEST_RESET_TRACK, position, 0, R.string.audio_context_menu_reset);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the list and the player on a background thread. It walks
     * every row until cancelled and returns true when any record changed, so that onPostExecute
     * redraws the rows once.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by startCacheSync before execute. doInBackground reads the list, both services and
         * the recycler through it.
         */
        Audio296991 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                // Read-only storage counts as mounted, since existing files can still be found on
                // it.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(mediaState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                boolean online = ConnectivityUtils.isOnline();
                AudioCacheService cacheRef = activity.cacheService;
                if (activity.audioService != null) {
                    // currentLoaded says whether the service plays this list. When it does not,
                    // AudioItem.empty() is compared instead of the playing item.
                    boolean currentLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (currentLoaded) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            boolean isCurrentTrack;
                            if (current != null
                                    && item.uri != null
                                    && current.uri != null) {
                                // Rows are matched to the playing item through
                                // AudioItem.getFileName of both URIs, ignoring case.
                                isCurrentTrack = AudioItem.getFileName(item.uri)
                                        .equalsIgnoreCase(AudioItem.getFileName(current.uri));
                            } else {
                                isCurrentTrack = false;
                            }
                            // See current item's state in file system and database
                            if (cacheRef.hasItem(cacheUri)) {
                                CacheItem cacheItem = cacheRef.getItem(cacheUri);
                                // Reset downloaded items whose file is no longer available
                                if (cacheItem.downloaded
                                        && !(mediaMounted && activity.isCachedFilePresent(cacheUri))) {
                                    cacheRef.setComplete(cacheUri, false);
                                    refresh = true;
                                }
                                CacheItem.Status state = cacheItem.state;
                                // When online, a queued row that can be downloaded starts
                                // downloading. A row recorded as playing or streaming that is not
                                // the service's current track is set back to STOPPED.
                                if (online
                                        && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        cacheRef.downloadItem(item.uri,
                                                false,
                                                false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING
                                        || state == CacheItem.Status.STREAMING)
                                        && (!currentLoaded
                                        || !isCurrentTrack)) {
                                    // Cache says it is playing, but it is not the current track
                                    cacheRef.setStatus(cacheUri,
                                            CacheItem.Status.STOPPED);
                                    refresh = true;
                                }
                            }
                            // Mark the current track with the player's state
                            if (currentLoaded
                                    && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheRef.setStatus(cacheUri,
                                                CacheItem.Status.STREAMING);
                                        refresh = true;
                                    } else {
                                        cacheRef.setStatus(cacheUri,
                                                CacheItem.Status.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheRef.setStatus(cacheUri,
                                            CacheItem.Status.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the missing-file check runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (cacheRef.hasItem(cacheUri)
                                    && cacheRef.getItem(cacheUri).downloaded
                                    && !(mediaMounted && activity.isCachedFilePresent(cacheUri))) {
                                cacheRef.setComplete(cacheUri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheRef = activity.cacheService;
            }
            return refresh;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws once after the whole pass, and not at all for a cancelled task or when
            // nothing changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's list. State changes
     * update the title, buttons, blink and seek bar and redraw the rows. Position, now-playing
     * text and error broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapterRef = null;

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev712252.app778962.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev712252.app778962.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev712252.app778962.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name in the broadcast.
                    AudioService.State stateEnum = AudioService.State.valueOf(state);
                    switch (stateEnum) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            cancelBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // updateSeekBar reads the duration and restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            cancelBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            cancelBlink();
                            // The title is blanked unless it already shows the no_track text,
                            // which is kept.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state change.
                    adapterRef = recyclerView.getAdapter();
                    if (adapterRef != null) {
                        adapterRef.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev712252.app778962.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.mivorio.dev712252.app778962.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev712252.app778962.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev712252.app778962.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty text arriving while
                    // the service is stopped blanks any title other than that string.
                    if (nowPlayingText == null
                            || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                // Blank out any old value
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev712252.app778962.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev712252.app778962.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev712252.app778962.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. A finished cache load starts a sync, and a download that
     * finished, or was already cached, with autoplay set plays the first row whose URI equals the
     * source URI. The rows are redrawn after any broadcast it receives, when an adapter exists.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.BROADCAST_LOADED.equals(action)) {
                // A newly loaded cache is reconciled with the list and the player
                startCacheSync();
            } else if ((AudioCacheService.BROADCAST_DOWNLOADED.equals(action)
                    || AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action))
                    && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)
                    && playlist != null) {
                // Autoplay plays the downloaded track from this list
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                for (int i = 0; i < playlist.size(); i++) {
                    // fromUri is checked inside the loop, so a null source matches nothing.
                    if (fromUri != null && fromUri.equals(playlist.getTrackUri(i))) {
                        playTrackAt(i);
                        break;
                    }
                }
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712252.app778962.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev712252.app778962.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. For a loaded or expanded list, it first notes whether the
     * service is playing the current list, then adopts the manager's list and overwrites its modes
     * with the stored ones. It then reconciles the list with the service, rebuilds the adapter and
     * indicators, and hands the list to the service if that list was playing. A list that could
     * not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check, before the playlist is replaced, whether the service
                // is playing this list
                boolean playingThisPlaylist = true;
                // Precedence reads: no service, or a service list that exists and does not match.
                // A service with no list still counts as playing this list, so it receives the new
                // list below.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio296991_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // The stored modes override whatever the manager's list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylistWithPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the newly loaded and synchronized playlist off
                    savePlaylist();

                    // If running this playlist, hand the new list to the service
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // After the swap, the seek bar and blink reflect the player against the new
                    // list.
                    updateSeekBar();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing stored to load, the list is expanded from the resources, and the
                // expand request also asks for it to be saved.
                expandPlaylist();
            } else if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check, before the playlist is replaced, whether the service
                // is playing this list
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio296991_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // These are the same steps as in the loaded case, except that no save is
                    // started, because expandPlaylist already asked the manager to save after
                    // expanding.
                    syncServicePlaylistWithPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If running this playlist, hand the new list to the service
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Hides the spinner that expandPlaylist showed.
                hideRefreshAction();
            } else if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
                    // screen, by hiding the spinner.
                    LoadStatus status = LoadStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
