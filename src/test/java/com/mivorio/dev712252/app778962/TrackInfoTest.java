/*
 * Exercises the track info entry for bundled files, a stream file and the live stream; select is
 * also used by RingtoneTest to pick any context-menu group on a row. A lookup runs behind a
 * progress dialog. After Host.pump, the tests read the info dialog's fields through text, or check
 * a toast and that only the progress dialog ever opened. tearDown resets the StreamServer's status
 * fields and page override because tests change them. trackInfoTaskRef must be null once a lookup
 * succeeds, finds no file or is cancelled.
 */
package com.mivorio.dev712252.app778962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import host.Host;
import host.StreamServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: the context menu's track info entry (group 6) looks a track up and fills the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row index of the live stream in the shipped playlist.
     */
    private static final int LIVE = 4;

    @After
    public void tearDown() {
        StreamServer server = Host.server();
        server.statusPageOverride = null;
        server.currentListeners = 1;
        server.peakListeners = 3;
        server.maxListeners = 100;
        server.uniqueListeners = 1;
        server.bitrate = 128;
        Host.stopAll();
    }

    private static Audio296991 start() {
        Audio296991 activity = Robolectric.buildActivity(Audio296991.class).setup().get();
        Host.pump();
        return activity;
    }

    /** Long-presses the row and picks its entry of that group, which must be offered. */
    static void select(Audio296991 activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu into a standalone ContextMenuBuilder and hands the first
        // item of the wanted group to onContextItemSelected, as a real pick would.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        // A missing entry fails loudly instead of being skipped; RingtoneTest expects this error
        // in its phoneless case.
        throw new AssertionError("no entry of group " + group + " on row " + row);
    }

    private static String text(int id) {
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // A hidden view reads as "", so a field that is not shown compares equal to an empty
        // string.
        return view.isShown() ? view.getText().toString() : "";
    }

    /** Only the progress dialog was shown, and it is closed. */
    private static void assertNoInfoDialog() {
        // A single shown dialog means that only the progress dialog ever opened.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static String info(Audio296991 activity, int row) {
        select(activity, row, 6);
        Host.pump();
        return text(R.id.title_text) + "|" + text(R.id.artist_text) + "|" + text(R.id.album_text)
                + "|" + text(R.id.year_text);
    }

    @Test
    public void liveStreamShowsTheServerStatus() {
        StreamServer server = Host.server();
        // These values differ from tearDown's defaults, so the status text proves they were read,
        // e.g. "Listeners: 7 (5 unique)".
        server.currentListeners = 7;
        server.uniqueListeners = 5;
        server.peakListeners = 9;
        server.maxListeners = 50;
        server.bitrate = 96;
        Audio296991 activity = start();
        select(activity, LIVE, 6);
        // The progress dialog must be showing before the pump and closed after it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.pump();
        assertFalse(progress.isShowing());
        assertEquals("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 9\nMaximum listeners: 50\n"
                + "Bitrate: 96 kbps", text(R.id.shoutcast_text));
        assertEquals("Tone Radio (live)\n\nTest Tone", text(R.id.title_text));
        assertEquals("", text(R.id.artist_text));
        assertNull(activity.trackInfoTaskRef);
    }

    @Test
    public void bundledAndStreamFilesShowTheirTags() {
        Audio296991 activity = start();
        assertEquals("Morning Tone|Tone Ensemble|Tones of the Day|2021", info(activity, 0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals("Night Tone|Tone Ensemble|Tones of the Night|2024", info(activity, 3));
    }

    @Test
    public void badStatusPageFailsAndIsNotFetchedAgain() {
        // The override makes the status page unparseable for the first lookup.
        Host.server().statusPageOverride = "<p>Not a status page</p>";
        Audio296991 activity = start();
        select(activity, LIVE, 6);
        Host.pump();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
        assertNoInfoDialog();
        // The server is fine now, but the page is known to be bad: only title and description show.
        Host.server().statusPageOverride = null;
        select(activity, LIVE, 6);
        Host.pump();
        assertEquals("Tone Radio (live)", text(R.id.title_text));
        assertEquals("", text(R.id.shoutcast_text));
        assertEquals("An endless tone from the stream server.", text(R.id.description_text));
    }

    @Test
    public void missingBundledFileToastsItsName() {
        Audio296991 activity = start();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(1).uri = "gone_tone.wav";
        select(activity, 1, 6);
        Host.pump();
        assertEquals("Error getting track info.\n\nFile: gone_tone.wav\nCould not be found.",
                ShadowToast.getTextOfLatestToast());
        assertNoInfoDialog();
        assertNull(activity.trackInfoTaskRef);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        Audio296991 activity = start();
        List<Runnable> held = new ArrayList<>();
        // Queues the task's background work instead of running it, so the dialog is cancelled
        // while the lookup is pending. Running the held work afterwards must still leave the task
        // cancelled and no info dialog shown.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(activity, 2, 6);
        TrackInfoTask task = activity.trackInfoTaskRef;
        ShadowDialog.getLatestDialog().cancel();
        Host.pump();
        held.forEach(Runnable::run);
        Host.pump();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTaskRef);
        assertNoInfoDialog();
    }
}
