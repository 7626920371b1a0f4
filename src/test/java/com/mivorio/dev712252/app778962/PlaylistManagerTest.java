/*
 * Starts the Audio296991 activity or sends intents to the playlist manager directly, then judges
 * each run by the manager's broadcasts in order, which broadcasts() formats as a list such as
 * "[PLAYLIST_LOADED, PLAYLIST_SAVED]". setUp and tearDown both stop host services, clear the
 * manager's static current playlist and delete the saved JSON file, because that field and that
 * file outlive a single test. writeFile builds a saved file from the shipped track arrays through
 * Playlist.Expander and Playlist.Serializer, then moves its savedAt back by a chosen age. That age
 * is how the tests choose between a fresh load and a stale re-expand, and saved() reads the file
 * back for content checks.
 */
package com.mivorio.dev712252.app778962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 (manager path) and 10: load, expand, save and refresh the playlist through Audio296991_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix: the extras use P + "PlaylistManager.extra.", while actions and broadcasts add
     * "Audio296991.PlaylistManager.".
     */
    private static final String P = "com.mivorio.dev712252.app778962.";
    private static final String ACTION = P + "Audio296991.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio296991.PlaylistManager.broadcast.";
    private static final String FILE = "Audio296991_playlist.json";
    private static final String FOLDER = "Audio296991/playlist_778962_712252_296991";
    /**
     * 86,400,000 ms; the tests expect an age of this plus one minute to count as stale, and an age
     * of 0 as fresh.
     */
    private static final long ONE_DAY = 86400000L;

    private Application app;
    private ActivityController<Audio296991> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.stopAll();
        Audio296991_PlaylistManager.setCurrentPlaylist(null);
        file().delete();
    }

    @After
    public void tearDown() {
        // controller is set only by start(), so tests that never start the activity skip this.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Host.stopAll();
        Audio296991_PlaylistManager.setCurrentPlaylist(null);
        file().delete();
    }

    @Test
    public void firstStartExpandsSavesAndListsPlayableTracksAndLeavingSaves() throws Exception {
        Audio296991 activity = start();
        // With no file on disk, the first start reports NOT_FOUND, expands the shipped arrays and
        // saves, in that order.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts());
        assertTrue(file().exists());
        assertEquals(5, list(activity).getAdapter().getItemCount());
        assertEquals("Morning Tone", title(activity, 0));
        assertEquals(FOLDER, saved().folder);
        // the expanded list keeps the asset folder, so its bundled track plays
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.pump();
        AudioService audio = Host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());

        // Deleting the file first means its return proves that pause and stop wrote it again.
        assertTrue(file().delete());
        controller.pause().stop();
        Host.pump();
        assertTrue("leaving the screen saves", file().exists());
        assertEquals("Morning Tone", saved().items.get(0).title);
    }

    @Test
    public void freshFileIsLoadedAndStaleFileIsReExpandedOnRestart() throws Exception {
        // Age 0 leaves savedAt as written, so the file is loaded instead of expanded, and a save
        // still follows.
        writeFile("Saved Tone", 0);
        Audio296991 activity = start();
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts());
        assertEquals("Saved Tone", title(activity, 0));
        assertEquals(FOLDER, Audio296991_PlaylistManager.getCurrentPlaylist().folder);

        controller.pause().stop();
        Host.pump();
        // The file is rewritten while the activity is stopped, just over a day old, so the restart
        // finds it stale. Broadcasts are cleared so that only the restart's broadcasts are
        // compared.
        writeFile("Saved Tone", ONE_DAY + 60000);
        shadowOf(app).clearBroadcastIntents();
        controller.restart().resume();
        Host.pump();
        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts());
        assertEquals("Morning Tone", title(activity, 0));
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, FILE);
        // The file is read back and its loadedAt must lie within a minute of now, so the stale
        // copy was replaced.
        assertTrue(System.currentTimeMillis() - loader.loadedAt < 60000);
    }

    @Test
    public void refreshShowsProgressReExpandsSavesAndHidesIt() throws Exception {
        writeFile("Saved Tone", 0);
        Audio296991 activity = start();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearBroadcastIntents();
        // Selecting refresh must return true and expand the item's action view at once as a
        // progress indicator; after the pump the view must be collapsed and only expand and save
        // are reported, with no load.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue("progress shown", refresh.isActionViewExpanded());
        Host.pump();
        assertFalse("progress hidden", refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts());
        assertEquals("Morning Tone", title(activity, 0));
        assertEquals("Morning Tone", saved().items.get(0).title);
    }

    @Test
    public void managerKeepsPlaylistFieldsAndReportsMissingFilename() {
        // A skeleton with id "screen", options 7 and the asset folder; the expand must keep all
        // three while adding the five tracks.
        Playlist.Expander skeleton = new Playlist.Expander("screen", 7);
        skeleton.basePath = FOLDER;
        Audio296991_PlaylistManager.setCurrentPlaylist(skeleton.build());
        Intent expand = expand();
        // Without the filename extra the expand still succeeds but its save reports ERROR_SAVING.
        // The later LOAD intent carries no extras and reports ERROR_LOADING, and no file is
        // written.
        expand.removeExtra(P + "PlaylistManager.extra.FILENAME");
        app.startService(expand);
        Host.pump();
        Playlist expanded = Audio296991_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("screen", expanded.id);
        assertEquals(7, expanded.options);
        assertEquals(FOLDER, expanded.folder);
        app.startService(new Intent(ACTION + "LOAD", null, app, Audio296991_PlaylistManager.class));
        Host.pump();
        assertEquals("[PLAYLIST_EXPANDED, ERROR:ERROR_SAVING, ERROR:ERROR_LOADING]", broadcasts());
        assertFalse(file().exists());
    }

    private Audio296991 start() {
        controller = Robolectric.buildActivity(Audio296991.class).setup();
        Host.pump();
        return controller.get();
    }

    private File file() {
        return new File(app.getFilesDir(), FILE);
    }

    /**
     * An EXPAND intent carrying the four shipped resource arrays, the file name and the
     * save-after-expanding flag; a test removes extras from it to reach failure paths.
     */
    private Intent expand() {
        return new Intent(ACTION + "EXPAND", null, app, Audio296991_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio296991_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296991_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296991_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296991_track_types)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /** The manager's broadcasts so far, as NAME or NAME:STATUS. */
    private String broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only actions under BROADCAST count; the prefix is stripped and a STATUS extra, when
            // present, is added after a colon, e.g. "PLAYLIST_NOT_LOADED:NOT_FOUND".
            if (intent.getAction() != null && intent.getAction().startsWith(BROADCAST)) {
                String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
                names.add(intent.getAction().substring(BROADCAST.length()) + (status == null ? "" : ":" + status));
            }
        }
        return names.toString();
    }

    private static RecyclerView list(Audio296991 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String title(Audio296991 activity, int row) {
        // The row must already be laid out, since findViewHolderForAdapterPosition returns null
        // for a position that has no bound holder.
        return ((PlaylistAdapter.ViewHolder) list(activity).findViewHolderForAdapterPosition(row)).title
                .getText().toString();
    }

    private Playlist saved() throws Exception {
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, FILE);
        return new Playlist(loader, app);
    }

    /** The shipped tracks as saved by the manager, the first one retitled. */
    private byte[] json(String firstTitle) throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Audio296991_track_titles);
        titles[0] = firstTitle;
        // Uses the activity's class name as id, options 0 and the asset folder, so that only the
        // first title differs from a file the manager writes.
        Playlist.Expander expander = new Playlist.Expander(Audio296991.class.getName(), 0);
        expander.basePath = FOLDER;
        expander.expand(app.getResources().getStringArray(R.array.Audio296991_track_files), titles,
                app.getResources().getStringArray(R.array.Audio296991_track_descriptions),
                app.getResources().getStringArray(R.array.Audio296991_track_types));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.Serializer(expander.build()).write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private void writeFile(String firstTitle, long age) throws Exception {
        JSONObject json = new JSONObject(new String(json(firstTitle), StandardCharsets.UTF_8));
        // Subtracting age from savedAt backdates the file; an age of 0 leaves it unchanged.
        json.put("savedAt", json.getLong("savedAt") - age);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
