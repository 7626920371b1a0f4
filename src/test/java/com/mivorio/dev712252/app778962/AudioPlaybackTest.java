/*
 * Drives the audio screen through its list, transport buttons, seek bar, options menu and row
 * context menu, checking the views against AudioService's state after each step. Every action is
 * followed by Host.pump(), and Host.advance(ms) moves playback time forward, so track lengths,
 * blinking and completion are tested without waiting in real time. The tests also cover shuffle
 * and repeat cycling and their restore after a restart, a connection dropped before it completes,
 * sharing, and a track that cannot be opened. start() must run first in each test because every
 * helper reads the activity it stores.
 */
package com.mivorio.dev712252.app778962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import host.Host;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Audio screen as shipped: list, playback controls, shuffle/repeat, share, errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackTest {
    /**
     * Set by start(); the helpers all work on the activity held in a.
     */
    private ActivityController<Audio296991> controller;
    private Audio296991 a;

    @After
    public void tearDown() {
        Host.stopAll();
    }

    @Test
    public void listShowsEveryTrack() {
        start();
        final String[] titles = a.getResources().getStringArray(R.array.Audio296991_track_titles);
        // The resources must hold five tracks, and each row must show its title in the same order.
        assertEquals(5, titles.length);
        assertEquals(titles.length, recycler().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.playlist_item_title)).getText().toString());
        }
    }

    @Test
    public void tapPlaysAndControlsFollowTheService() {
        start();
        tap(1);
        final AudioService service = Host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Noon Tone", text(R.id.track_title));
        // Track 1 lasts 1500 ms: the total shows whole seconds ("0:01"), and the seek bar's
        // maximum is in milliseconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1500, seekBar().getMax());
        assertTrue(seekBar().isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.playlist_item_state)).getText().toString());
        // After 1000 ms the current time reads one second and the bar is at or past 1000.
        Host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: invisible after 500 ms, visible again after
        // another 500 ms, and visible once play resumes.
        final View time = a.findViewById(R.id.time_current);
        Host.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next moves from index 1 to 2 and previous moves back, with the title following each
        // time.
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals("Noon Tone", text(R.id.track_title));

        // Calls the bar's listener as a user drag to 1200 ms (fromUser is true); the service seeks
        // there and the label still shows one whole second.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 1200, true);
        Host.pump();
        assertTrue(service.getPosition() >= 1200);
        assertEquals(1200, seekBar().getProgress());
        assertEquals("0:01", text(R.id.time_current));

        // Stop from the options menu clears the title, resets the time to zero and brings back the
        // play button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void completionFollowsRepeatAndShuffleModes() {
        start();
        menu(R.id.repeat_mode_single);
        tap(0);
        final AudioService service = Host.service(AudioService.class);
        // 1100 ms passes the end of track 0; with repeat single, the service must be playing track
        // 0 again.
        Host.advance(1100);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_off);
        // Fixes the shuffle order so the next track is predictable: in [2, 0, 1, 3, 4] the track
        // after 0 is index 1, which is Noon Tone.
        service.getPlaylist().shuffleOrder = Arrays.asList(2, 0, 1, 3, 4);
        Host.advance(1100);
        assertTrue(service.isPlaying());
        assertEquals("Noon Tone", text(R.id.track_title));

        // In [0, 2, 3, 4, 1] track 1 is last. With repeat off, its completion after 1600 ms (past
        // its 1500 ms length) stops playback while the current index stays at 1.
        service.getPlaylist().shuffleOrder = Arrays.asList(0, 2, 3, 4, 1);
        Host.advance(1600);
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndSurviveRestart() {
        start();
        click(R.id.indicator_shuffle);
        // Each shuffle click toggles the mode and shows a toast; the repeat indicator cycles OFF,
        // ONE_TRACK, ALL_TRACKS, then OFF.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, Host.service(AudioService.class).getRepeatMode());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleMode());

        // Tears down the screen and Host as a process end. The restarted screen must restore both
        // modes and show them as checked in the options menu.
        controller.pause().stop().destroy();
        Host.stopAll();
        start();
        final Menu menu = options();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        final AudioService service = Host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The cycle continues from the restored ALL_TRACKS straight to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void leavingBeforeTheServiceConnectsReleasesTheBindingAndComingBackBindsAgain() {
        // The screen is stopped before Host is pumped. No AudioService may exist afterwards, and
        // starting the screen again must create one.
        controller = Robolectric.buildActivity(Audio296991.class).setup().pause().stop();
        Host.pump();
        assertNull(Host.service(AudioService.class));
        controller.start();
        Host.pump();
        assertNotNull(Host.service(AudioService.class));
    }

    @Test
    public void shareSendsNowPlayingAndTrackText() {
        start();
        tap(3);
        // Track 3 plays as a stream, so the now-playing share text carries the stream URL after
        // the title.
        assertTrue(Host.service(AudioService.class).isStreaming());
        menu(R.id.share);
        final String stream = RuntimeEnvironment.getApplication().getString(R.string.Audio296991_stream_file_url);
        assertEquals("Listening to Night Tone " + stream, sentText());

        final ContextMenuBuilder context = new ContextMenuBuilder(a);
        row(0).createContextMenu(context);
        MenuItem share = null;
        for (int i = 0; i < context.size(); i++) {
            // Keeps the last context-menu entry whose group is 4 and sends it as the row's share
            // action.
            share = context.getItem(i).getGroupId() == 4 ? context.getItem(i) : share;
        }
        assertTrue(a.onContextItemSelected(share));
        // Sharing from row 0 sends only the track title, with no URL.
        assertEquals("Listening to Morning Tone", sentText());
    }

    @Test
    public void anUnopenableTrackReportsAnError() {
        start();
        final AudioService service = Host.service(AudioService.class);
        // Replaces track 2 with an item whose file is missing. Tapping it must show an error
        // title, leave the service stopped with no track, and count exactly one error.
        final AudioItem.Builder lost = new AudioItem.Builder();
        lost.file = "missing.wav";
        lost.title = "Lost Tone";
        service.getPlaylist().items.set(2, lost.build());
        tap(2);
        assertEquals("Cannot open Lost Tone", text(R.id.track_title));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(1, service.errorCount);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio296991.class).setup();
        a = controller.get();
        Host.pump();
    }

    private RecyclerView recycler() {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private View row(int i) {
        return recycler().findViewHolderForAdapterPosition(i).itemView;
    }

    private void tap(int i) {
        row(i).performClick();
        Host.pump();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        Host.pump();
    }

    private Menu options() {
        // Runs create and prepare on a fresh menu so the checked items reflect the service's
        // current modes.
        final MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private SeekBar seekBar() {
        return (SeekBar) a.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String sentText() {
        // Consumes one started intent, which must be ACTION_SEND, and returns its text extra.
        final Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
