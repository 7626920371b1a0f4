/*
 * Checks application start-up and the three screens under Robolectric. It confirms that the
 * application object is the one the static accessors return, that analytics are on, and that
 * exactly one launch event is logged. For each screen it checks for one page view, an ad banner
 * left gone, the up arrow where expected, and one ended analytics session on destroy. Analytics
 * are observed through FlurryAgent's recorded event list and ended-session counter, which tearDown
 * resets together with Host.
 */
package com.mivorio.dev712252.app778962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // Host and FlurryAgent keep static state, so both are cleared after every test; otherwise
        // event indexes and session counts would carry over into the next test.
        Host.stopAll();
        FlurryAgent.reset();
    }

    /**
     * Collects events with this name recorded at or after index from. Passing the list size taken
     * just before an action counts only that action's events; for example, from = 3 with five
     * recorded events scans only the last two.
     */
    private static List<FlurryAgent.Event> events(String name, int from) {
        final List<FlurryAgent.Event> found = new ArrayList<>();
        final List<FlurryAgent.Event> all = FlurryAgent.getEvents();
        for (FlurryAgent.Event event : all.subList(from, all.size())) {
            if (event.name.equals(name)) {
                found.add(event);
            }
        }
        return found;
    }

    private static boolean showsUp(Activity activity) {
        final ActionBar bar = activity.getActionBar();
        // Masks the display options, so the result is true only when the home-as-up flag is set,
        // that is, when the action bar shows the up arrow.
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void appStartKeepsContextStartsAnalyticsAndAds() {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, MivorioApplication.getAppContext());
        assertSame(app.getResources(), MivorioApplication.getAppResources());
        assertTrue(Analytics.isTrackingEnabled());
        // Scanning from index 0 is exact here because tearDown reset the recorded events, so the
        // single launch must come from creating this test's application.
        final List<FlurryAgent.Event> launches = events("app_launch", 0);
        assertEquals(1, launches.size());
        assertEquals(app.getPackageName(), launches.get(0).params.get("package_name"));
    }

    @Test
    public void eachScreenLogsItsPageViewHidesUnfilledBannerAndEndsSession() {
        // Each row holds the screen class, the expected activity_type parameter (also used as the
        // assertion label) and whether the up arrow shows; only the photo viewer expects it.
        final Object[][] screens = {
            {Audio296991.class, "Audio", false},
            {Gallery144253.class, "Photo Index", false},
            {Gallery144253_Content.class, "Photo", true},
        };
        for (Object[] screen : screens) {
            // Both counters are read before the screen starts, so the checks below count only what
            // this screen logs.
            final int from = FlurryAgent.getEvents().size();
            final int ended = FlurryAgent.getSessionsEnded();
            final ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup();
            Host.pump();
            final Activity activity = controller.get();
            final List<FlurryAgent.Event> views = events("page_view", from);
            assertEquals(screen[1].toString(), 1, views.size());
            assertEquals(screen[1], views.get(0).params.get("activity_type"));
            assertEquals(screen[1].toString(), View.GONE,
                    activity.findViewById(R.id.contentAdLayout).getVisibility());
            assertEquals(screen[1].toString(), screen[2], showsUp(activity));
            // Takes the screen through pause, stop and destroy; the ended-session count must then
            // be exactly one higher than before it started.
            controller.pause().stop().destroy();
            Host.pump();
            assertEquals(ended + 1, FlurryAgent.getSessionsEnded());
        }
    }

    @Test
    public void upFromViewerStartsGrid() {
        final Gallery144253_Content viewer =
                Robolectric.buildActivity(Gallery144253_Content.class).setup().get();
        // android.R.id.home is the action bar's up button; the handler must report it consumed,
        // start the grid screen and finish the viewer.
        assertTrue(viewer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        final Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Gallery144253.class.getName(), next.getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }
}
