/*
 * Tests the photo grid screen: its column count and thumbnails, opening the viewer, and the
 * long-press menu's share and set-as-wallpaper entries. Wallpaper export writes a copy into
 * Pictures/Twice. The app then hands a content URI to an ACTION_ATTACH_DATA chooser, sets the
 * wallpaper itself, or opens a system picker, depending on which activities can be started. The
 * storage-permission flow is checked through denial, a rationale dialog and a grant. The static
 * helpers read assets and content URIs and pick list entries.
 */
package com.mivorio.dev712252.app778962;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import host.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The storage permission that the wallpaper export requests.
     */
    static final String PERM = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Asset folder of the photos. Thumbnail names from resources are resolved under it, and
     * ImageCache keys use the same prefix.
     */
    static final String DIR = "Gallery144253/gallery_778962_712252_144253/";
    private Gallery144253 activity;
    private File twice;

    @Before
    public void setUp() {
        // Emptied before the activity is built, so every file found there later comes from the
        // test.
        twice = twice();
        activity = Robolectric.buildActivity(Gallery144253.class).setup().get();
        Host.pump();
    }

    /** Pictures/Twice, emptied (each test has its own external storage). */
    static File twice() {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Twice");
        final File[] files = dir.listFiles();
        // listFiles returns null when the directory does not exist, and the loop guards against
        // that. Only entries directly inside the folder are deleted.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        return dir;
    }

    static byte[] asset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(DIR + name)) {
            return in.readAllBytes();
        }
    }

    /** What another app reads from a URI the app hands it. */
    static void assertReads(Context context, String name, Uri uri) throws Exception {
        // Opens the URI through the content resolver, as a receiving app would, and requires
        // exactly the asset's bytes.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset(context, name), in.readAllBytes());
        }
    }

    /** Long-presses a cell: Android shows its context menu as a list dialog. */
    private ListView longPress(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The context menu is shown as an AlertDialog; its list holds the entries in menu order.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void pick(int position, int entry) {
        click(longPress(position), entry);
    }

    static void click(ListView list, int entry) {
        shadowOf(list).performItemClick(entry);
        // Idling the main looper runs what the click posted before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The intent a started chooser offers. */
    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the intent wrapped inside the chooser, after requiring the outer action to be a
        // chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void gridShowsEveryThumbnailInDisplayColumnsAndTapOpensViewer() {
        final RecyclerView grid = activity.findViewById(R.id.recycler);
        final String[] thumbs = activity.getResources().getStringArray(R.array.Gallery144253_photo_index_files);
        assertEquals(thumbs.length, grid.getAdapter().getItemCount());
        // 320x470 display: cells min(106, 156) = 106 fit 3.02 times, so 4 columns of 80
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < thumbs.length; i++) {
            final View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            final ImageView thumb = cell.findViewById(R.id.thumbnail);
            // Each cell's thumbnail is 80 wide, a quarter of the 320 display width.
            assertEquals(80, thumb.getLayoutParams().width);
            // 4 dp spacing: half on each side of a cell
            assertEquals(2, ((View) cell.getParent()).getPaddingLeft());
            assertNotNull(thumb.getDrawable());
            // Must be the same drawable object ImageCache holds under the asset path, so the grid
            // reuses cached drawables.
            assertSame(ImageCache.getInstance(activity).getDrawable(DIR + thumbs[i], null), thumb.getDrawable());
        }

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery144253_Content.class.getName(), next.getComponent().getClassName());
        // Tapping position 2 passes index_position 2 to the viewer; the -1 default makes a missing
        // extra fail.
        assertEquals(2, next.getIntExtra("index_position", -1));
    }

    @Test
    public void longPressShareSendsChooserWhoseStreamTheProviderOpensToTheAsset() throws Exception {
        final ListView menu = longPress(1);
        // The menu has exactly two entries: the wallpaper entry at 0 and share at 1.
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("Set as wallpaper", menu.getAdapter().getItem(0).toString());
        assertEquals("Share", menu.getAdapter().getItem(1).toString());

        pick(1, 1);
        final Intent send = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must resolve to position 1's photo, blue_square.png.
        assertReads(activity, "blue_square.png", (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void wallpaperWithPermissionExportsAndStartsAttachDataChooserWhoseUriReadsThePhoto() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        // Exporting twice gives wallpaper.png and then wallpaper1.png, so the second export does
        // not overwrite the first.
        pick(0, 0);
        pick(0, 0);

        assertArrayEquals(asset(activity, "red_circle.png"), Files.readAllBytes(new File(twice, "wallpaper.png").toPath()));
        assertArrayEquals(asset(activity, "red_circle.png"), Files.readAllBytes(new File(twice, "wallpaper1.png").toPath()));
        // the host's media store refuses the _data row, so the app's provider serves the photo
        final Intent attach = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertReads(activity, "red_circle.png", attach.getData());
    }

    @Test
    public void wallpaperWithoutTakerIsSetDirectlyAndChangeBroadcastToastsOnce() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        // With activity checking on, starting an intent that no activity handles throws. The app
        // must then set the wallpaper itself.
        shadowOf(activity.getApplication()).checkActivities(true);
        pick(3, 0);

        assertArrayEquals(asset(activity, "orange_diamond.png"), Host.Wallpaper.current());
        Host.pump();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
        // Clears toasts and sends a second change broadcast. No toast may appear, so the success
        // toast is shown only once.
        ShadowToast.reset();
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Host.pump();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void wallpaperWithoutTakerOpensTheSystemPickerWhenThereIsOne() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        shadowOf(activity.getApplication()).checkActivities(true);
        // Registers a system activity for ACTION_SET_WALLPAPER. When it exists, the app opens it
        // and sets no wallpaper itself.
        final ComponentName picker = new ComponentName("system", "system.WallpaperPicker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
        pick(3, 0);

        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(Host.Wallpaper.current());
    }

    @Test
    public void wallpaperAsksPermissionExplainsWhenAskedAndGoesOnOnlyWhenGranted() {
        pick(4, 0);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must use code 2 and ask only for the storage permission.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{PERM}, request.requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();
        // A denial and an empty result (a cancelled request) must both leave nothing exported and
        // nothing started.
        activity.onRequestPermissionsResult(2, new String[]{PERM}, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(2, new String[]{PERM}, new int[0]);
        assertFalse(twice.exists() && twice.list().length > 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a rationale wanted, picking shows an explaining dialog first. Its negative button
        // must not issue a new request, so the last request stays the same object.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        pick(4, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        pick(4, 0);
        final AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage().toString());
        // The positive button issues a fresh request with code 2.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity).clearNextStartedActivities();

        // The permission is granted both in the shadow and in the callback, so the export runs
        // once: one file and an attach-data chooser.
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        activity.onRequestPermissionsResult(2, new String[]{PERM}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{"wallpaper.png"}, twice.list());
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(shadowOf(activity).getNextStartedActivity()).getAction());
    }
}
