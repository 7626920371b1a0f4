/*
 * Drives the photo viewer activity under Robolectric and checks its pager, captions, options and
 * context menus, and the aspect-ratio image view. setUp opens the viewer on the photo at index 3
 * and calls Host.pump before any test reads the views. The helpers pager, shownPage and captions
 * look up the pager's children again on each call, so they still work after a recreate replaces
 * the activity field. Shared helpers and constants such as DIR, PERM, twice, asset, chosen,
 * assertReads and click come from GalleryTest.
 */
package com.mivorio.dev712252.app778962;

import static com.mivorio.dev712252.app778962.GalleryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {
    /**
     * Kept so captionStateSurvivesRotation can recreate the activity; the activity field must be
     * read again from it after each recreate.
     */
    private ActivityController<Gallery144253_Content> controller;
    private Gallery144253_Content activity;

    @Before
    public void setUp() {
        // The "index_position" extra of 3 is what the first test expects as the pager's current
        // item.
        final Intent tapped = new Intent(RuntimeEnvironment.getApplication(), Gallery144253_Content.class).putExtra("index_position", 3);
        controller = Robolectric.buildActivity(Gallery144253_Content.class, tapped).setup();
        activity = controller.get();
        Host.pump();
    }

    private ViewGroup pager() {
        return activity.findViewById(R.id.pager);
    }

    /**
     * Returns the first child whose visibility is VISIBLE, or null when there is none; callers
     * dereference the result directly, so a pager with no visible child ends the test with an
     * exception.
     */
    private View shownPage() {
        for (int i = 0; i < pager().getChildCount(); i++) {
            if (pager().getChildAt(i).getVisibility() == View.VISIBLE) {
                return pager().getChildAt(i);
            }
        }
        return null;
    }

    /** Caption visibility of the live pages, which all agree. */
    private int captions() {
        // The expected value comes from the shown page, and the loop checks every child,
        // off-screen ones included, so a page that a caption toggle missed fails here.
        final int shown = shownPage().findViewById(R.id.caption_panel).getVisibility();
        for (int i = 0; i < pager().getChildCount(); i++) {
            assertEquals(shown, pager().getChildAt(i).findViewById(R.id.caption_panel).getVisibility());
        }
        return shown;
    }

    private void menu(int id) {
        // Runs the item through the shadow's options menu, then idles the main looper so work
        // posted by the handler finishes before the caller asserts.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the shown photo and picks an entry of the context menu. */
    private void pick(int entry) {
        shownPage().findViewById(R.id.photo).performLongClick();
        // The long press must open an AlertDialog list holding "Set as wallpaper" at 0 and "Share"
        // at 1; these asserts fix the order, so callers' entry 0 and entry 1 mean those two
        // actions.
        final ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Set as wallpaper", list.getAdapter().getItem(0).toString());
        assertEquals("Share", list.getAdapter().getItem(1).toString());
        GalleryTest.click(list, entry);
    }

    @Test
    public void opensOnTheTappedPhotoWithTitleAndCaption() {
        assertEquals(3, ((PhotoViewPager) pager()).getCurrentItem());
        final View page = shownPage();
        assertEquals("Orange Diamond", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals("An orange diamond on navy.", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        assertEquals(View.VISIBLE, captions());
        final ImageView photo = page.findViewById(R.id.photo);
        // assertSame requires the very instance that ImageCache returns for that path, so a
        // separately decoded copy would fail.
        assertSame(ImageCache.getInstance(activity).getDrawable(DIR + "orange_diamond.png", null), photo.getDrawable());
        assertNotNull(photo.getDrawable());
    }

    @Test
    public void captionsItemTogglesEveryLivePageAndSwipedPagesFollow() {
        final Menu options = shadowOf(activity).getOptionsMenu();
        assertNotNull(options.findItem(R.id.set_as_wallpaper));
        assertNotNull(options.findItem(R.id.share).getIcon());
        // The first toggle hides captions; the test expects the pager to hold three children at
        // that point, all with hidden captions.
        menu(R.id.captions);
        assertEquals(3, pager().getChildCount());
        assertEquals(View.INVISIBLE, captions());

        ((PhotoViewPager) pager()).setCurrentItem(5, false);
        assertEquals("Black Cross", ((TextView) shownPage().findViewById(R.id.photo_title)).getText().toString());
        assertEquals(View.INVISIBLE, captions());
        ((PhotoViewPager) pager()).setCurrentItem(0, false);
        assertEquals(View.INVISIBLE, captions());

        // A second toggle makes every page visible again.
        menu(R.id.captions);
        assertEquals(View.VISIBLE, captions());
    }

    @Test
    public void captionStateSurvivesRotation() {
        menu(R.id.captions);
        // Landscape plus recreate must keep both current item 3 and the hidden-caption state, and
        // the next toggle must still flip it back.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        Host.pump();

        assertEquals(3, ((PhotoViewPager) pager()).getCurrentItem());
        assertEquals(View.INVISIBLE, captions());
        menu(R.id.captions);
        assertEquals(View.VISIBLE, captions());
    }

    @Test
    public void shareAndWallpaperFromMenuAndContextMenu() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        final File twice = twice();
        final byte[] photo = asset(activity, "orange_diamond.png");

        // Share from the options menu and then Share from the context menu must queue two chooser
        // intents, which the loop reads in order; each must be ACTION_SEND streaming the bytes of
        // orange_diamond.png.
        menu(R.id.share);
        pick(1);
        for (int i = 0; i < 2; i++) {
            final Intent send = chosen(shadowOf(activity).getNextStartedActivity());
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertReads(activity, "orange_diamond.png", (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        menu(R.id.set_as_wallpaper);
        pick(0);
        // Both wallpaper routes save a copy of the photo: the first as wallpaper.png and the
        // second as wallpaper1.png, and both must match the asset byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(new File(twice, "wallpaper.png").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(twice, "wallpaper1.png").toPath()));
        for (int i = 0; i < 2; i++) {
            final Intent attach = chosen(shadowOf(activity).getNextStartedActivity());
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            assertReads(activity, "orange_diamond.png", attach.getData());
        }

        // From here, starting an activity that no app resolves throws. The third Set as wallpaper
        // pick must then end with the photo bytes as the current wallpaper and, after a pump, a
        // success toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        pick(0);
        assertArrayEquals(photo, Host.Wallpaper.current());
        Host.pump();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aspectRatioImageViewMeasuresByDrawableAndAnchor() {
        // from the first layout on, the page's 3:2 photo fits 0.95 of its anchor, the 320x414 pager
        final View photo = shownPage().findViewById(R.id.photo);
        // 320 × 0.95 = 304 wide, and a 3:2 photo at that width is 304 / 1.5 ≈ 202.67, rounded to
        // 203; the height bound 414 × 0.95 ≈ 393 is not the limit here.
        assertEquals(304, photo.getWidth());
        assertEquals(203, photo.getHeight());

        final AspectRatioImageView wide = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitDirections, "width").build());
        wide.setImageDrawable(shape(100, 50));
        // With fitDirections width and an exact width of 300, the 100x50 drawable's 2:1 ratio
        // gives 300 × 50 / 100 = 150.
        wide.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, wide.getMeasuredWidth());
        assertEquals(150, wide.getMeasuredHeight());

        // an anchor that is no ancestor: the walk ends at the window's root and nothing is capped
        final AspectRatioImageView stray = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitDirections, "width").addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.sizeAnchor, "@id/caption_panel").build());
        stray.setImageDrawable(shape(100, 50));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(stray);
        stray.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // 150 is 300 × 0.5, the same as the drawable's ratio gives, so no cap from the unreached
        // anchor lowered it.
        assertEquals(150, stray.getMeasuredHeight());
    }

    /**
     * A drawable that has only an intrinsic size gives the view a known aspect ratio without
     * decoding any image.
     */
    private static ShapeDrawable shape(int width, int height) {
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }
}
