package com.mivorio.dev712252.app778962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import host.Host;
import host.StreamServer;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 8 and 9: downloads into the audio cache, its saving, loading and sync, and saved positions. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final int DOWNLOAD = 11, DOWNLOAD_ONLY = 12, CANCEL = 13, PLAY = 14, STOP = 17, RESET = 18,
            DELETE = 19;

    private Application app;
    private String uri;

    @Before
    public void setUp() {
        Host.stopAll();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        uri = app.getString(R.string.Audio296991_stream_file_url);
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }

    private ActivityController<Audio296991> start() {
        final ActivityController<Audio296991> controller = Robolectric.buildActivity(Audio296991.class).setup();
        Host.pump();
        return controller;
    }

    private static void menu(Audio296991 activity, int group, int position) {
        final RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(position);
        activity.onContextItemSelected(item);
        Host.pump();
    }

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
        return new File(AudioCacheMap.EMPTY.getCacheDirectory(), "night_tone.wav");
    }

    @Test
    public void downloadFromTheMenuFillsTheCacheAndAutoplaysTheCopy() throws Exception {
        final Audio296991 activity = start().get();
        menu(activity, DOWNLOAD, indexOf(activity, uri));

        assertTrue(cachedFile().isFile());
        assertEquals(app.getAssets().openFd("Audio296991/playlist_778962_712252_296991/night_tone.wav").getLength(),
                cachedFile().length());
        assertTrue(cache().isDownloaded(uri));
        assertEquals(cachedFile().getPath(), cache().getFilePath(uri));
        final AudioService player = Host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse("plays the downloaded copy, not the stream", player.isStreaming());
    }

    @Test
    public void downloadOnlyDoesNotPlayButAnAutoplayOfTheCachedCopyDoes() {
        final Audio296991 activity = start().get();
        final int index = indexOf(activity, uri);
        menu(activity, DOWNLOAD_ONLY, index);

        assertEquals(CacheItem.Status.DOWNLOADED, cache().getStatus(uri));
        assertTrue(cachedFile().isFile());
        final AudioService player = Host.service(AudioService.class);
        assertNotEquals(AudioService.State.Playing, player.getState());

        final long modified = cachedFile().lastModified();
        menu(activity, DOWNLOAD, index); // ALREADY_IN_CACHE with autoplay
        assertEquals(AudioService.State.Playing, player.getState());
        assertFalse(player.isStreaming());
        assertEquals(modified, cachedFile().lastModified());
    }

    @Test
    public void cancelStopsARunningDownload() {
        final Audio296991 activity = start().get();
        final int index = indexOf(activity, uri);
        final StreamServer server = Host.server();
        assertNotNull("another process holds the stream server's port", server);
        server.fileDelayMs = 250; // about four seconds for the whole file
        final IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADING);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final BroadcastReceiver user = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final RoboMenuItem item = new RoboMenuItem();
                item.setGroupId(CANCEL);
                item.setItemId(index);
                activity.onContextItemSelected(item);
            }
        };
        app.registerReceiver(user, filter);
        try {
            menu(activity, DOWNLOAD_ONLY, index);
        } finally {
            server.fileDelayMs = 0;
            app.unregisterReceiver(user);
        }

        assertEquals(CacheItem.Status.CANCELLED, cache().getStatus(uri));
        assertFalse(cache().isDownloaded(uri));
        assertFalse(cachedFile().exists());
        assertFalse(new File(cachedFile().getPath() + ".tmp").exists());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReady() {
        final Audio296991 activity = start().get();
        final int index = indexOf(activity, uri);
        menu(activity, DOWNLOAD_ONLY, index);
        assertTrue(cachedFile().isFile());

        menu(activity, DELETE, index);
        assertFalse(cachedFile().exists());
        assertEquals(CacheItem.Status.READY, cache().getStatus(uri));
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void anHtmlAnswerAndAMissingUrlEndInError() {
        final String page = uri.replace("files/night_tone.wav", "page.html");
        final String missing = uri.replace("night_tone", "missing_tone");
        for (String from : new String[] {page, missing}) {
            app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, from));
        }
        Host.pump();

        for (String from : new String[] {page, missing}) {
            assertEquals(from, CacheItem.Status.ERROR, cache().getStatus(from));
            assertFalse(from, cache().isDownloaded(from));
            assertFalse(from, new File(cache().getFilePath(from)).exists());
        }
    }

    @Test
    public void theCacheIsSavedOnDestroyAndLoadedOnTheNextBind() {
        final ActivityController<Audio296991> first = start();
        menu(first.get(), DOWNLOAD_ONLY, indexOf(first.get(), uri));
        first.pause().stop().destroy();
        Host.pump();
        assertEquals("the unbound cache service is gone", null, cache());

        start();
        assertTrue(cache().hasItem(uri));
        assertTrue(cache().isDownloaded(uri));
        assertEquals(cachedFile().getPath(), cache().getFilePath(uri));
    }

    @Test
    public void theSyncTaskClearsTheDownloadedMarkOfAFileThatIsGone() {
        final ActivityController<Audio296991> first = start();
        menu(first.get(), DOWNLOAD_ONLY, indexOf(first.get(), uri));
        first.pause().stop().destroy();
        Host.pump();
        assertTrue(cachedFile().delete());

        start(); // the loaded cache is synced with the files
        assertTrue(cache().hasItem(uri));
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void aTrackResumesFromItsSavedPositionUntilReset() {
        final Audio296991 activity = start().get();
        final AudioService player = Host.service(AudioService.class);
        final String first = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.getTrackUri(0);
        menu(activity, PLAY, 0);
        Host.advance(600);
        menu(activity, STOP, 0);
        final int saved = cache().getItem(first).progress;
        assertTrue("saved " + saved, saved >= 500);

        menu(activity, PLAY, 0);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue("resumed at " + player.getPosition(), player.getPosition() >= saved);

        menu(activity, STOP, 0);
        menu(activity, RESET, 0);
        assertEquals(0, cache().getItem(first).progress);
        menu(activity, PLAY, 0);
        assertEquals(AudioService.State.Playing, player.getState());
        assertTrue("restarted at " + player.getPosition(), player.getPosition() < 100);
    }
}
