package com.mivorio.dev712252.app778962;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * asynchronously loads or expands playlists and saves them to a cache (to
 * internal app storage).
 */
public class Audio296991_PlaylistManager extends IntentService {

  /**
   * The playlist that has most recently been loaded or expanded
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Written by the worker thread and read or changed from onStartCommand and onDestroy on the main
   * thread, so these fields are volatile.
   */
  private volatile Playlist.Serializer serializer;
  private volatile Playlist.Expander expander;
  private volatile boolean cancelled;
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  
  public Audio296991_PlaylistManager() {
    super("Audio296991_PlaylistManager");
  }
  
  /**
   * @return the {@link #currentPlaylist}
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Load a playlist from a file
   *
   * @param playlistFilename filename of local cache
   * @param maxStalenessInMillisecs maximum age of a playlist in milliseconds
   *          before it's considered stale. Zero or negative means it can be any
   *          age.
   * @return the playlist or null if not stored locally or if there was a file
   *         error
   */
  private Playlist loadPlaylist(String playlistFilename,
      long maxStalenessInMillisecs) {
    Playlist answer = null;
    serializer = new Playlist.Serializer();
    if (serializer != null) {
      try {
        // The time is read before load, so the age is measured from the start of the read. With a
        // 1000 ms limit, a file saved 900 ms ago is fresh even if the read then takes 200 ms.
        long now = System.currentTimeMillis();
        serializer.load(this, playlistFilename);
        // A load cancelled in this call sets no status here, which leaves LOADING in place for
        // onHandleIntent to handle; a failed one is an ERROR_LOADING.
        if (!serializer.isInvalid() && serializer.state != Playlist.Serializer.State.FAILED) {
          long ageInMillisecs = now - serializer.loadedAt;
          // A negative age means the saved time is later than now, for example after a clock
          // change, and counts as stale. Any maxStalenessInMillisecs of zero or less accepts every
          // age.
          if (maxStalenessInMillisecs > 0
              && (ageInMillisecs < 0 || ageInMillisecs > maxStalenessInMillisecs)) {
            // playlist is stale!
            answer = null;
            setStatus(LoadStatus.STALE);
          } else {
            answer = new Playlist(serializer, this);
            setStatus(LoadStatus.FRESH);
          }
        } else if (serializer.state == Playlist.Serializer.State.FAILED) {
          setStatus(LoadStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // can't find playlist file in cache
        answer = null;
        setStatus(LoadStatus.NOT_FOUND);
      } catch (IOException e) {
        // error reading from cache
        e.printStackTrace();
        answer = null;
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return answer;
  }
  
  /**
   * Return the most recent {@link LoadStatus} of this service
   */
  static LoadStatus getStatus(ContextWrapper context) {
    LoadStatus answer = LoadStatus.UNKNOWN;
    // This must be the same preferences name that setStatus writes. The status is kept there so
    // other components can read it after the service has stopped.
    SharedPreferences sharedPrefs = context.getSharedPreferences(
        "com.mivorio.dev712252.app778962.Audio296991.PlaylistManager",
        Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name no longer matches a LoadStatus
      // constant.
      answer =
          LoadStatus.valueOf(sharedPrefs.getString("STATUS",
              LoadStatus.UNKNOWN.name()));
    }
    return answer;
  }

  /**
   * Set the {@link #currentPlaylist}
   */
  static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
    Audio296991_PlaylistManager.currentPlaylist = newCurrentPlaylist;
  }

  private void savePlaylist(Playlist newPlaylist, String playlistFilename) {
    // A null or empty filename, or a null playlist, is reported as ERROR_SAVING. The error
    // broadcast then carries no FILENAME extra when the filename is null.
    if (newPlaylist == null || playlistFilename == null
        || "".equals(playlistFilename)) {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
    } else {
      setStatus(LoadStatus.SAVING);
      // The serializer is stored in the field so a cancel can mark it. onDestroy leaves it alone
      // while the status is SAVING, so shutdown does not cancel a save in progress.
      serializer = new Playlist.Serializer(newPlaylist);
      Playlist.Serializer saver = serializer;
      try {
        if (saver != null) {
          saver.state = Playlist.Serializer.State.RUNNING;
          DataOutputStream out = null;
          try {
            out = new DataOutputStream(new BufferedOutputStream(
                openFileOutput(playlistFilename, Context.MODE_PRIVATE)));
            saver.write(out);
            saver.state = Playlist.Serializer.State.FINISHED;
          } catch (IOException e) {
            saver.state = Playlist.Serializer.State.FAILED;
            // This is rethrown after marking the serializer FAILED so the outer catch sets
            // ERROR_SAVING and broadcasts the error. SAVED and PLAYLIST_SAVED are only sent when
            // write finished.
            throw e;
          } finally {
            // If flush or close throws here, it also reaches the outer catch, which reports an
            // error even when write succeeded. The file is closed even when flush fails.
            if (out != null) {
              try {
                out.flush();
              } finally {
                out.close();
              }
            }
          }
          setStatus(LoadStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME",
              playlistFilename);
          sendBroadcast(intent);
        }
      } catch (IOException e) {
        // error writing to cache
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
      }
    }
  }

  /**
   * Set the current status of the playlist manger
   */
  private void setStatus(LoadStatus newStatus) {
    status = newStatus;
    SharedPreferences playlistPrefs = getSharedPreferences(
        "com.mivorio.dev712252.app778962.Audio296991.PlaylistManager",
        Context.MODE_PRIVATE);
    if (playlistPrefs != null) {
      SharedPreferences.Editor editor = playlistPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns. It also means a disk write on the worker thread for every status change.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error with given filename and playlist id
   */
  private void broadcastError(String filename, String expandedPlaylistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // STATUS is taken from the field, so callers must call setStatus before broadcastError for the
    // broadcast to carry the matching error.
    intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME", filename);
    }
    if (expandedPlaylistId != null) {
      intent.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.PLAYLIST_ID",
          expandedPlaylistId);
    }
    sendBroadcast(intent);
  }

  /**
   * @return true if the manager is expanding a playlist
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == LoadStatus.EXPANDING);
  }

  /**
   * @return true if the manager is either loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    LoadStatus status = getStatus(context);
    return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
  }

  /**
   * @return true if the manager is either saving or expanding a playlist
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    LoadStatus status = getStatus(context);
    return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // stop any loading or expanding still in progress
    if (status != LoadStatus.SAVING && serializer != null
        && (serializer.state == Playlist.Serializer.State.PENDING
            || serializer.state == Playlist.Serializer.State.RUNNING)) {
      serializer.state = Playlist.Serializer.State.CANCELLED;
    }
    if (expander != null && (expander.state == Playlist.Expander.State.PENDING
        || expander.state == Playlist.Expander.State.RUNNING))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(LoadStatus.LOADING);
        final String playlistFilename = intent.getStringExtra(
            "com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME");
        final long maxAgeInMillisecs = intent.getLongExtra(
            "com.mivorio.dev712252.app778962.PlaylistManager.extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);
        Playlist newCurrentPlaylist = null;
        if (playlistFilename == null || "".equals(playlistFilename)) {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          newCurrentPlaylist = null;
        } else {
          newCurrentPlaylist = loadPlaylist(playlistFilename, maxAgeInMillisecs);
          // A cancel during the load can leave a non-null playlist, so the cancel checks come
          // before the success branch and win over it.
          if (cancelled || (serializer != null && serializer.isInvalid())
              || (expander != null && expander.isCancelled())) {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
            newCurrentPlaylist = null;
          } else if (newCurrentPlaylist != null) {
            if (newCurrentPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist changes only on a fresh, uncancelled load. Stale, missing or
              // unreadable files leave the previous playlist in place.
              currentPlaylist = newCurrentPlaylist;
              broadcast.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME",
                  playlistFilename);
              sendBroadcast(broadcast);
            }
          } else {
            // A null result without a cancel means the file was stale, missing or unreadable. The
            // reason is sent in the STATUS extra.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.STATUS",
                status.name());
            broadcast.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME",
                playlistFilename);
            sendBroadcast(broadcast);
          }
        }
      } else if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(LoadStatus.EXPANDING);
        Playlist newExpandedPlaylist = null;
        // The static field is copied once so the whole expansion works on one playlist, even if
        // setCurrentPlaylist changes it in the meantime.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          newExpandedPlaylist = null;
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String newExpandedPlaylistId = playlistToExpand.id;
          // A resource ID of 0 is the default when an extra is missing. getStringArray throws
          // Resources.NotFoundException for an ID that does not exist.
          final int audioFilesResId = intent.getIntExtra(
              "com.mivorio.dev712252.app778962.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra(
              "com.mivorio.dev712252.app778962.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent
              .getIntExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent
              .getIntExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String playlistFilename = intent
              .getStringExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME");
          // A null filename still passes this test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(playlistFilename)
              && intent.getBooleanExtra(
                  "com.mivorio.dev712252.app778962.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            newExpandedPlaylist = null;
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          } else if (playlistToExpand != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.Expander(
                  playlistToExpand.id, playlistToExpand.options);
              if (expander != null) {
                final String[] audioFiles = resources
                    .getStringArray(audioFilesResId);
                final String[] titles = resources
                    .getStringArray(titlesResId);
                final String[] descriptions = resources
                    .getStringArray(descriptionsResId);
                final String[] trackTypes = resources
                    .getStringArray(trackTypesResId);

                expander.source = playlistToExpand.source;
                // The playlist's options are kept in the expander's options field.
                expander.options = playlistToExpand.options;
                expander.extras = playlistToExpand.extras;
                expander.flags = playlistToExpand.flags;
                newExpandedPlaylist = expander.expand(audioFiles, titles,
                    descriptions, trackTypes).build();
              } else
                newExpandedPlaylist = null;
            } else
              newExpandedPlaylist = null;
          } else
            newExpandedPlaylist = null;

          // The cancel check runs after expand returns. Cancelling partway through drops the
          // result and sends CANCELLED_EXPANDING instead of EXPANDED.
          if (expander != null && expander.isCancelled()) {
            newExpandedPlaylist = null;
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, newExpandedPlaylistId);
          } else if (newExpandedPlaylist != null) {
            setStatus(LoadStatus.EXPANDED);
            if (newExpandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast is sent, so receivers that call
              // getCurrentPlaylist get the expanded playlist.
              currentPlaylist = newExpandedPlaylist;
              broadcast.putExtra("com.mivorio.dev712252.app778962.PlaylistManager.extra.PLAYLIST_ID",
                  newExpandedPlaylist.id);
              sendBroadcast(broadcast);
            }
            // The save runs only after a successful expansion, on the same worker thread, and
            // changes the status from EXPANDED to SAVING and then SAVED.
            if (saveAfterExpanding) {
              savePlaylist(newExpandedPlaylist, playlistFilename);
            }
          } else {
            newExpandedPlaylist = null;
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, newExpandedPlaylistId);
          }
        }
      } else if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(LoadStatus.SAVING);
        final String playlistFilename = intent.getStringExtra(
            "com.mivorio.dev712252.app778962.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, playlistFilename);
      } else if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Destroy any loading or expanding and stop the playlist manager
   *
   * @param intent contains the cancel action
   * @param flags additional data about this request.
   * @param startId a unique integer representing this specific request to start
   *          (for later identification)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = (intent == null ? "" : intent.getAction());
    if ("com.mivorio.dev712252.app778962.Audio296991.PlaylistManager.action.CANCEL".equals(action)) {
      // Runs on the main thread before the IntentService queues the intent, so a cancel reaches
      // the job already running instead of waiting behind it.
      cancelled = true;
      if (serializer != null)
        serializer.state = Playlist.Serializer.State.CANCELLED;
      if (expander != null)
        expander.cancel();
      this.stopSelf();
    }
    // Passing the CANCEL intent on still queues it for onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
