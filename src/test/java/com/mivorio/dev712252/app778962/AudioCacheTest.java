/*
 * Exercises the audio screen's download cache from the row context menu. Downloads, cancel and
 * delete are started from the menu, the file lands in the cache directory, and the player prefers
 * the cached copy to the stream. Saved playback positions are checked as they are written, kept
 * across a simulated process restart, and reset to zero. Each test begins with Host.stopAll() and
 * mounted external storage, drives the activity through TrackInfoTest.select followed by
 * Host.pump(), and then inspects the cache service's status, the files on disk and the menu groups
 * offered. The stream comes from Host's server, so its bytes can be compared directly with the
 * cached copy.
 */
package com.mivorio.dev712252.app778962;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import com.android.internal.view.menu.ContextMenuBuilder;
import host.Host;
import host.StreamServer;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 8 and 9: downloads into the audio cache, its saving, loading and sync, and saved positions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Group ids of the row's context-menu entries. offered() keeps only groups at or above
     * DOWNLOAD, so lower groups never appear in its string.
     */
    private static final int DOWNLOAD = 11, DOWNLOAD_ONLY = 12, CANCEL = 13, PLAY = 14, PAUSE = 16, STOP = 17,
            RESET = 18, DELETE = 19;

    private Application app;
    private String uri;

    @Before
    public void setUp() {
        Host.stopAll();
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so the app sees mounted storage from start-up onward.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stream URL of the track used by most tests; indexOf finds its row, and cache entries
        // are looked up by this exact string.
        uri = app.getString(R.string.Audio296991_stream_file_url);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    /**
     * Builds and resumes the screen, then pumps Host so the asynchronous service connection
     * completes before callers touch rows or services.
     */
    private ActivityController<Audio296991> start() {
        final ActivityController<Audio296991> controller = Robolectric.buildActivity(Audio296991.class).setup();
        Host.pump();
        return controller;
    }

    /** Long-presses the row and picks the entry of that group, which must be offered. */
    private static void menu(Audio296991 activity, int group, int position) {
        // select takes the position before the group; the pump lets the download or playback it
        // triggers run before the caller asserts.
        TrackInfoTest.select(activity, position, group);
        Host.pump();
    }

    /** The download and player entries that a long-press on the row offers. */
    private static String offered(Audio296991 activity, int position) {
        // Inflates the row's context menu into a fresh builder without showing it. The kept group
        // ids are returned in menu order as a list string such as "[11, 12, 14]".
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        final List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= DOWNLOAD) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups.toString();
    }

    /**
     * Finds the row by URI rather than by a fixed position, and fails the test if the playlist has
     * no such track.
     */
    private static int indexOf(Audio296991 activity, String uri) {
        final Playlist playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) {
            if (uri.equals(playlist.getTrackUri(i))) {
                return i;
            }
        }
        throw new AssertionError("no track " + uri);
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private File cachedFile() {
        // Expected location of the downloaded copy: night_tone.wav inside the directory reported
        // by the empty cache map.
        return new File(AudioCacheMap.EMPTY.getCacheDirectory(), "night_tone.wav");
    }

    @Test
    public void downloadFromTheRowMenuFillsTheCacheAndAutoplaysTheCopy() throws Exception {
        final Audio296991 activity = start().get();
        final int index = indexOf(activity, uri);
        assertEquals("[" + DOWNLOAD + ", " + DOWNLOAD_ONLY + ", " + PLAY + "]", offered(activity, index));
        menu(activity, DOWNLOAD, index);

        // Fetches the served stream a second time; the cached file must match it byte for byte.
        try (InputStream served = new URL(uri).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(cachedFile().toPath()));
        }
        assertTrue(cache().isDownloaded(uri));
        assertEquals(cachedFile().getPath(), cache().getFilePath(uri));
        final AudioService player = Host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(uri, player.getCurrentItem().uri);
        // The player must be playing this track from the cached file rather than from the network.
        assertFalse("plays the downloaded copy, not the stream", player.isStreaming());
        // Once downloaded and playing, the row offers delete plus pause, stop and reset instead of
        // the download entries.
        assertEquals("[" + DELETE + ", " + PAUSE + ", " + STOP + ", " + RESET + "]", offered(activity, index));
    }

    @Test
    public void cancelStopsARunningDownload() {
        final Audio296991 activity = start().get();
        final int index = indexOf(activity, uri);
        final StreamServer server = Host.server();
        // Slows the served file so the download is still running when the downloading broadcast
        // arrives; the finally block restores full speed for later tests.
        server.fileDelayMs = 250; // about four seconds for the whole file
        final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver picks CANCEL as soon as the service announces it is downloading, which acts
        // as a user cancelling midway.
        final BroadcastReceiver user = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TrackInfoTest.select(activity, index, CANCEL);
            }
        };
        app.registerReceiver(user, filter);
        try {
            menu(activity, DOWNLOAD_ONLY, index);
        } finally {
            server.fileDelayMs = 0;
            app.unregisterReceiver(user);
        }

        // After cancelling, the status must be CANCELLED, and neither the final file nor its .tmp
        // partial copy may remain.
        assertEquals(CacheItem.Status.CANCELLED, cache().getStatus(uri));
        assertFalse(cache().isDownloaded(uri));
        assertFalse(cachedFile().exists());
        assertFalse(new File(cachedFile().getPath() + ".tmp").exists());
    }

    @Test
    public void downloadOnlyDoesNotPlayAndDeleteRemovesTheFile() {
        final Audio296991 activity = start().get();
        final int index = indexOf(activity, uri);
        menu(activity, DOWNLOAD_ONLY, index);
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(uri));
        assertTrue(cachedFile().isFile());
        // Download-only must not start playback.
        assertNotEquals(AudioService.State.Playing, Host.service(AudioService.class).getState());
        // nothing saved to reset
        assertEquals("[" + DELETE + ", " + PLAY + "]", offered(activity, index));

        menu(activity, DELETE, index);
        assertFalse(cachedFile().exists());
        // Deleting keeps the cache entry but returns it to READY.
        assertEquals(CacheItem.Status.READY, cache().getStatus(uri));
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        // Swaps the file path in the URL for an HTML page; the service must reject the page as a
        // download.
        final String page = uri.replace("files/night_tone.wav", "page.html");
        // Starts the service directly with a download intent, without going through the menu.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, page));
        Host.pump();

        assertEquals(CacheItem.Status.ERROR, cache().getStatus(page));
        assertFalse(cache().isDownloaded(page));
        // A path is still reported for the failed entry, but nothing may exist there.
        assertFalse(new File(cache().getFilePath(page)).exists());
    }

    @Test
    public void leavingAfterPlayingSavesTheCacheForTheNextProcess() {
        final ActivityController<Audio296991> first = start();
        menu(first.get(), DOWNLOAD_ONLY, indexOf(first.get(), uri));
        // Progress is checked for the first playlist track, which is played and paused below.
        final String track = ((PlaylistAdapter) first.get().recyclerView.getAdapter()).playlist.getTrackUri(0);
        menu(first.get(), PLAY, 0);
        // Advances 600 ms of playback time, so pausing must have saved a position of at least 500
        // ms.
        Host.advance(600);
        menu(first.get(), PAUSE, 0);
        final int saved = cache().getItem(track).progress;
        assertTrue("saved " + saved, saved >= 500);
        first.pause().stop().destroy();
        Host.pump();
        Host.stopAll(); // the process ends; the playing service kept the cache service running until now

        // The fresh screen stands in for the next process. The cache must come back with the
        // downloaded flag, the file path and the saved position unchanged.
        start();
        assertTrue(cache().isDownloaded(uri));
        assertEquals(cachedFile().getPath(), cache().getFilePath(uri));
        assertEquals(saved, cache().getItem(track).progress);
    }

    @Test
    public void theSyncTaskClearsTheDownloadedMarkOfAFileThatIsGone() {
        final ActivityController<Audio296991> first = start();
        menu(first.get(), DOWNLOAD_ONLY, indexOf(first.get(), uri));
        first.pause().stop().destroy();
        Host.pump();
        // Deletes the cached file outside the app so the next start finds its downloaded mark
        // stale.
        assertTrue(cachedFile().delete());

        start(); // the loaded cache is synced with the files
        // The sync keeps the entry but clears its downloaded mark.
        assertTrue(cache().hasItem(uri));
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void aTrackResumesFromItsSavedPositionUntilReset() {
        final Audio296991 activity = start().get();
        final AudioService player = Host.service(AudioService.class);
        final int index = indexOf(activity, uri);
        menu(activity, PLAY, index);
        Host.advance(600);
        // Stopping also stores the position, so the next play resumes from it.
        menu(activity, STOP, index);
        final int saved = cache().getItem(uri).progress;
        assertTrue("saved " + saved, saved >= 500);

        menu(activity, PLAY, index);
        assertEquals(AudioService.State.Playing, player.getState());
        // Resuming means the position is at or past the saved value, not back at zero.
        assertTrue("resumed at " + player.getPosition(), player.getPosition() >= saved);

        menu(activity, STOP, index);
        // Reset sets the saved position to 0, so the next play restarts near the beginning (under
        // 100 ms).
        menu(activity, RESET, index);
        assertEquals(0, cache().getItem(uri).progress);
        menu(activity, PLAY, index);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue("restarted at " + player.getPosition(), player.getPosition() < 100);
    }
}
