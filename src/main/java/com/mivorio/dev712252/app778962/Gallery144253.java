/*
 * Shows a grid, or a single-column list, of photo thumbnails that ship as app assets, opens a
 * detail activity when one is tapped, and offers a long-press menu to share a photo or set it as
 * wallpaper. onCreate works out the column size from the display, then builds the layout manager
 * and a PhotoAdapter, which loads each thumbnail through ImageCache. Each context menu item stores
 * its action as the group id and the adapter position as the item id, and onContextItemSelected
 * routes on both. Wallpaper requests can wait on a storage permission: the chosen position is kept
 * in selectedPosition until onRequestPermissionsResult resumes the work. setAsWallpaper then
 * either streams the asset straight into WallpaperManager, or exports it to public storage,
 * registers it with the media store and offers an ATTACH_DATA chooser.
 */
package com.mivorio.dev712252.app778962;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gallery activity class for managing the activity's view, content and lifecycle
 */
public class Gallery144253 extends MivorioActivity implements PhotoClickListener {
    /**
     * Static so the nested static ThumbnailHolder can read it. It is checked when the menu is
     * built, when an item is chosen, and again inside setAsWallpaper.
     */
    static private boolean wallpaperAllowed = true;

    static {
        // Runs once, when the class is loaded, so the flag is read only at that moment.
        if (FeatureFlags.isWallpaperDisabled()) {
            wallpaperAllowed = false;
        }
    }

    /**
     * Nothing in this class sets it to false. Together with wallpaperAllowed it decides whether
     * thumbnails get a context menu at all.
     */
    static private boolean shareAllowed = true;

    /**
     * -1 means no mode has been chosen yet; onCreate then fills it from AppInfo.
     */
    int displayMode = -1;

    // Navigation helper
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    // A RecyclerView is a container for rendering larger data sets
    protected RecyclerView recyclerView;

    // The Adapter class provides access to subsets of data within the list
    PhotoAdapter adapter;

    // Provides a layout manager for positioning items
    protected RecyclerView.LayoutManager layoutManager;

    private int savedIndex = -1;

    // Watch for wallpaper changes and notify user when complete
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and cleared on failure or
     * once the receiver reports. The ATTACH_DATA chooser path never sets it, so only direct sets
     * produce the success toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the activity.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only report changes that this activity started
            if (wallpaperPending) {
                Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
                toast.show();
                // Cleared so that a later wallpaper change made by another app does not show the
                // toast again.
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Register a receiver to receive events about wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, filter);

        // Fills in the display mode only if no earlier step set it.
        if (displayMode == -1) {
            displayMode = AppInfo.getDisplayMode(this);
        }

        // Set toolbar title
        setToolbarTitle(R.string.Gallery144253_activity_title);

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // If the layout has no view with id recycler, grid setup is skipped entirely and only the
        // ad banner is set up.
        if (recyclerView != null) {
            // Calculate column width from display width
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // A first guess at the width is a third of the shorter side. For a 1000x1600 display,
            // min(333, 533) = 333 and 1000 / 333 = 3 columns.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;

            // Rounds the column count up when the division left a remainder. For 1000 / 333.0 =
            // 3.003 the count becomes 4. For 1080x1920 the result is an exact 3, so nothing is
            // added.
            if (columnCount < (double) display.getWidth() / columnWidth) {
                columnCount += 1;
            }

            // Recomputes the width so the columns span the display: 1000 / 4 = 250. Integer
            // division drops any leftover pixels.
            columnWidth = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            // Choose the layout manager for the layout style
            switch (layoutStyle) {
                // layoutStyle starts at 1 and is not changed in this class, so the grid is used. A
                // value of 0, or any value other than 1, gives a single-column list.
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            // Set the layout manager
            recyclerView.setLayoutManager(layoutManager);

            // columnWidth becomes the side of each square thumbnail. The activity is passed as the
            // PhotoClickListener so that taps reach onPhotoClick.
            adapter = new PhotoAdapter(this, columnWidth, this);

            if (layoutStyle == 1) {
                // Spacing is added only in grid mode, matching the GridLayoutManager choice above.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(adapter);
        }

        // Set up the ad banner
        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        boolean result = super.onCreateOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * onCreate looks up R.id.recycler and R.id.contentAdLayout in this layout.
     */
    @Override
    protected void setContentView() {
        // Set the layout
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource, not from code.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Whether the parent activity can be navigated to
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static NavigationHelper shared by every instance, passing the fixed key
        // "material".
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Determine if this activity is a detail or content host
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister receiver watching for wallpaper changes
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery144253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed label, unlike the title, which comes from a string resource.
        return "Photo Index";
    }

    /**
     * Respond to context menu selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every path below assigns this before the final return.
        boolean result;

        // The label lets the permission-request branch leave the outer switch at once, with result
        // already true.
        itemselect:
        switch (item.getItemId()) {
            // The outer switch has only a default case. The item id is not a fixed menu id but the
            // adapter position that onCreateContextMenu stored in it.
            default:
                // Get the actual selected position
                final int position = item.getItemId();

                // NO_POSITION means the holder had no adapter position when the menu was built,
                // so the item is left to the superclass.
                if (position == RecyclerView.NO_POSITION) {
                    // The superclass decides the result for items that carry no position.
                    result = super.onContextItemSelected(item);
                    break;
                } else {
                    result = true;
                }

                // The group id is the action: 1 sets a wallpaper and 3 shares, as added in
                // ThumbnailHolder.onCreateContextMenu. Group 2 does nothing, and any other group
                // goes to the superclass, which overrides result.
                switch (item.getGroupId()) {
                    case 1:
                        // Set the selected photo as the app wallpaper
                        if (wallpaperAllowed) {
                            // Both values are kept in fields because a permission answer arrives
                            // later, in onRequestPermissionsResult, which matches code 2 and
                            // resumes with selectedPosition.
                            permissionRequestCode = 2;
                            selectedPosition = position;

                            // Without the permission, this code only asks for it, and the
                            // wallpaper is set later if access is granted. With the permission
                            // already held, the wallpaper is set right away at the else branch.
                            if (ContextCompat.checkSelfPermission(this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // Should we show an explanation?
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    // Show an expanation to the user asynchronously

                                    String message = getString(R.string.file_save_permission_request);

                                    DialogInterface.OnClickListener listener =
                                            new DialogInterface.OnClickListener() {
                                                // The positive button sends the permission request.
                                                // The negative button just closes the dialog, so no
                                                // wallpaper is set.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    switch (which) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            ActivityCompat.requestPermissions(Gallery144253.this,
                                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    permissionRequestCode);
                                                            break;

                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                            break;
                                                    }
                                                }
                                            };

                                    // The dialog is shown asynchronously, so this method returns
                                    // before the user answers.
                                    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                            .setPositiveButton(android.R.string.ok, listener)
                                            .setNegativeButton(android.R.string.cancel, listener).create().show();
                                } else {
                                    // No explanation need, we can request the permission
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            2);
                                }

                                // Skips the remaining breaks of both switches; the permission
                                // callback carries the work on from here.
                                break itemselect;
                            } else {
                                setAsWallpaper(selectedPosition);
                            }
                        }
                        break;
                    case 2:
                        break;
                    case 3:
                        // Create an intent for viewing the photo externally
                        Intent intent = null;

                        // Share the photo using standard mechanisms
                        if (shareAllowed) {
                            // Builds a JPEG share intent whose stream points at the app's content
                            // provider.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            // An empty string here means the photo_files entry for this position
                            // is blank.
                            String imageUrl = getPhotoPath(position);

                            if (imageUrl != "") {
                                // The provider URI is the authority followed by the asset-relative
                                // path that getPhotoPath returns.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev712252.app778962.provider.FileAssetProvider/" + imageUrl));

                                // Create new chooser dialog
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        }

                        // if we have a valid intent, request activity navigation using it

                        if (null != intent) {
                            // Launches the chooser only when a share intent was actually built.
                            startActivity(intent);
                        }
                        break;
                    default:
                        result = super.onContextItemSelected(item);
                        break;
                }

                break;
        }

        return result;
    }

    /**
     * Picks one of two ways to set the wallpaper. On builds before Gingerbread, when
     * WallpaperHelper reports no ATTACH_DATA support, the asset is streamed straight into
     * WallpaperManager. Otherwise the photo is exported and handed to whichever app the user
     * picks, with a direct set as the last resort.
     */
    private void setAsWallpaper(int position) {
        // Check settings
        if (!wallpaperAllowed) {
            return;
        }

        // Check android version to determine approach
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.isAttachDataSupported()) {
            // We cannot send to the wallpaper using android.intent.action.ATTACH_DATA so the best we can do is open the image as wallpaper.
            if (wallpaperAllowed) {
                // Get the file
                String photoFile = getPhotoPath(position);
                // Does nothing when the photo_files entry is blank.
                if (photoFile != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast, which may
                        // arrive at any time afterwards, finds it set.
                        wallpaperPending = true;
                        InputStream imageStream = getResources().getAssets().open(photoFile);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(imageStream);
                        imageStream.close();

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        // Cleared so that no success toast follows a failed attempt.
                        wallpaperPending = false;
                        Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        } else {
            // Use android.intent.action.ATTACH_DATA so the user can pick how to set the image.
            if (wallpaperAllowed) {
                Uri imageUri = null;

                // Export file to storage
                String photoFile = getPhotoPath(position);
                if (photoFile != "") {
                    imageUri = exportPhoto(position, wallpaperAllowed);

                    final File file = new File(imageUri.getPath());
                    final String absolutePath = file.getAbsolutePath();

                    // Determine if we have an existing image file or need to add one
                    final Uri[] mediaUri = new Uri[]{null};

                    // Looks for an existing media store row whose DATA column equals the exported
                    // file's absolute path.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{absolutePath}, null);

                    // An existing row is reused by appending its _ID to the images URI; an id of
                    // 42, for example, gives EXTERNAL_CONTENT_URI followed by "/42".
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        mediaUri[0] = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        // A new media row is inserted only when the export really produced a file.
                        ContentValues value = new ContentValues();
                        value.put(MediaStore.Images.ImageColumns.DATA, absolutePath);
                        try {
                            mediaUri[0] = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
                        } catch (IllegalArgumentException e) {
                            // Android 10 and later refuse _data; the app's own provider serves
                            // the photo.
                            mediaUri[0] = Uri.parse("content://com.mivorio.dev712252.app778962.provider.FileAssetProvider/" + photoFile);
                        }
                    }
                    // Closed after either branch, because both the lookup and the insert have
                    // finished with it.
                    if (cursor != null) {
                        cursor.close();
                    }

                    // When no row was found and no file exists, nothing is launched and the user
                    // sees nothing.
                    if (mediaUri[0] != null) {
                        // ATTACH_DATA with an image type lets the user choose a wallpaper or other
                        // target. The read and write grant flags extend the URI permissions to the
                        // receiving app.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaUri[0], "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Show file chooser to select and set as wallpaper
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // Starts the chooser in a new task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        // Launch wallpaper selection
                        try {
                            // An ActivityNotFoundException means no app accepts ATTACH_DATA for
                            // this image.
                            startActivity(chooser);
                        } catch (ActivityNotFoundException ex) {
                            // WallpaperHelper's fallback takes priority over setting the wallpaper
                            // directly.
                            if (WallpaperHelper.isFallbackAvailable()) {
                                // No activity can take the image, so use the fallback
                                WallpaperHelper.showFallback(this);
                            } else {
                                // Set the wallpaper directly
                                try {
                                    // Repeats the direct WallpaperManager path used on older
                                    // builds, including the pending flag and the failure toast.
                                    if (photoFile != "") {
                                        try {
                                            wallpaperPending = true;
                                            InputStream imageStream = getResources().getAssets().open(photoFile);
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(imageStream);
                                            imageStream.close();

                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            wallpaperPending = false;
                                            Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                } catch (NullPointerException npex) {
                                    // Invalid selection - simply do nothing since we can't help
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private Uri exportPhoto(int position, boolean setAsWallpaper) {
        Uri retValue = null;

        // Get the file
        String photoFile = getPhotoPath(position);
        if (photoFile != "") {
            // Parses the asset-relative path so that getLastPathSegment gives the file name, such
            // as "beach.png" from "Gallery144253/gallery_778962_712252_144253/beach.png".
            Uri photoUri = Uri.parse(photoFile);
            File file = null;

            if (photoUri != null) {
                String filename = photoUri.getLastPathSegment();
                // The extension is taken from the last dot, so "beach.png" gives ".png" and
                // "beach" gives "".
                String extFilename = filename.substring(filename.lastIndexOf(".") >= 0 ? filename.lastIndexOf(".") : filename.length());

                // Setup default filename and type extension strings
                if (setAsWallpaper) {
                    // In wallpaper mode the base name becomes "wallpaper" and the extension is
                    // kept, so "beach.png" gives "wallpaper" plus ".png". An empty name gives
                    // "wallpaper.jpg". The only caller passes wallpaperAllowed, which is true
                    // whenever this point is reached.
                    if ((filename == null) || ("".equals(filename))) {
                        filename = "wallpaper";
                        extFilename = ".jpg";
                    } else {
                        extFilename = filename.substring(filename.lastIndexOf(".") >= 0 ? filename.lastIndexOf(".") : filename.length());
                        filename = "wallpaper";
                    }
                } else {
                    // Outside wallpaper mode, an empty name becomes "image.jpg".
                    if ((filename == null) || ("".equals(filename))) {
                        filename = "image";
                        extFilename = ".jpg";
                    }
                }

                // Determine export path to save the image
                File publicPath;

                // From API 8 the public Pictures directory comes from Environment. Earlier builds
                // build the same "Pictures" path by hand. Both then add the "Twice" subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    publicPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Twice");
                } else {
                    publicPath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Twice");
                }

                if (!publicPath.exists()) {
                    // Creates the folder and any missing parents before a free file name is
                    // searched for.
                    publicPath.mkdirs();
                }

                String externalPath = publicPath.getAbsolutePath();
                String validFileUrl = null;

                if (externalPath != null) {
                    // Picks a name not yet taken, so an earlier export is never overwritten.
                    validFileUrl = uniqueFileUrl(externalPath, filename, extFilename);
                }

                if (validFileUrl != null) {
                    retValue = Uri.parse(validFileUrl);
                    if (retValue != null) {
                        file = new File(retValue.getPath());
                    }
                }

                if (file != null) {
                    try {
                        // openFd works only on assets stored uncompressed in the package.
                        // Otherwise it throws an IOException, which is handled below.
                        copyAssetToFile(getResources().getAssets().openFd(photoFile), file);

                        // Ask the media scanner to index the exported file
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, retValue);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // No partial file is left for the media store, and the failure is shown.
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return retValue;
    }

    private static String uniqueFileUrl(String externalPath, String filename, String extension) {
        int suffix = 0;
        String url = filename + extension;
        File file = new File(externalPath, url);

        while (file.exists()) {
            url = filename + (++suffix) + extension;
            file = new File(externalPath, url);
        }

        return "file://" + externalPath + File.separator + url;
    }

    /**
     * Copies the asset in 8192-byte chunks. Both streams are closed in finally, input first, and
     * any IOException is printed and then rethrown so exportPhoto can react.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File dstFile) throws IOException {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            byte[] buffer = new byte[8192];

            bufferedInputStream = new BufferedInputStream(descriptor.createInputStream());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(dstFile));

            int n = 0;

            // read returns -1 at end of stream. Only n bytes are written because the last chunk is
            // usually shorter than the buffer.
            while ((n = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, n);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }

                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Get the path to the photo file
     */
    private String getPhotoPath(int position) {
        // Determine the source file for the selected gallery photo's slider entry
        String photoFile = "";
        // The full-size photo comes from photo_files, while thumbnails come from
        // photo_index_files, so both arrays must list the same photo at the same index. A position
        // outside the array throws ArrayIndexOutOfBoundsException.
        String[] imageFiles = getResources().getStringArray(R.array.Gallery144253_photo_files);

        // A blank entry leaves photoFile as "", which every caller checks for before using it.
        if (!"".equals(imageFiles[position])) {
            photoFile = "Gallery144253/gallery_778962_712252_144253/" + imageFiles[position];
        }
        return photoFile;
    }

    /**
     * Shows one square thumbnail for each entry of photo_index_files. Its only link back to the
     * activity is the PhotoClickListener passed in.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * Taken from ImageCache.getInstance, so loaded thumbnails are shared through that instance
         * rather than held per adapter.
         */
        private ImageCache imageCache = null;

        private final LayoutInflater inflater;

        private PhotoClickListener clickListener;

        /**
         * The array read once in the constructor; entries are resolved under the gallery asset
         * folder.
         */
        int indexFilesArrayId = R.array.Gallery144253_photo_index_files;

        Resources resources;

        String[] indexFiles;

        private int thumbnailSize;

        /**
         * Gives each grid cell a square size and forwards taps and long-press menus, identifying
         * the photo by its current adapter position.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            private PhotoClickListener clickListener;

            ImageView thumbnail = null;

            public ThumbnailHolder(View itemView, int itemSize, PhotoClickListener listener) {
                super(itemView);
                this.clickListener = listener;
                itemView.setOnClickListener(this);

                // When neither action is enabled, no menu listener is set, so a long press shows
                // no menu.
                if (wallpaperAllowed || shareAllowed) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Makes the thumbnail a square of side itemSize. Using
                    // LinearLayout.LayoutParams assumes the ImageView's parent in index_grid_entry
                    // is a LinearLayout.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onClick(View view) {
                if (null != clickListener) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the layout
                    // is changing; such a tap is ignored.
                    final int position = getAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        clickListener.onPhotoClick(position);
                    }
                }
            }

            /**
             * Populate context menu for this item
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // When there is no position, no header or items are added.
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperAllowed) {
                    // menu.add takes the group, item id, order and title. The group carries the
                    // action (1 or 3) and the item id carries the position, both read back in
                    // onContextItemSelected.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareAllowed) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Reads the index array once, so getItemCount stays fixed for the life of the adapter.
         */
        public PhotoAdapter(Context context, int itemSize, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);

            imageCache = ImageCache.getInstance(context);

            resources = context.getResources();

            indexFiles = resources.getStringArray(indexFilesArrayId);

            thumbnailSize = itemSize;
            clickListener = listener;
        }

        @Override
        public int getItemCount() {
            // The item count is the number of entries in photo_index_files.
            return indexFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;

            if ((thumbHolder != null) && (thumbHolder.thumbnail != null)) {
                // Thumbnails use the index file entry, not the full photo that getPhotoPath
                // resolves.
                String photoFile = "Gallery144253/gallery_778962_712252_144253/" + indexFiles[position];
                ImageLoadTask loadTask = new ImageLoadTask(thumbHolder.thumbnail, photoFile);

                // Set the holders thumbnail tag to keep it from binding to multiple thumbnails
                thumbHolder.thumbnail.setTag(photoFile);

                // A non-null drawable is shown at once and the tag is cleared. On null, the tag
                // stays set to this path and loadTask is left with the cache.
                BitmapDrawable coverImage = imageCache.getDrawable(photoFile, loadTask);

                if (coverImage != null) {
                    thumbHolder.thumbnail.setImageDrawable(coverImage);
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Layout
            int resourceId = R.layout.index_grid_entry;

            // Inflates with attachToRoot false because the RecyclerView attaches rows itself.
            View row = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);

            return new ThumbnailHolder(row, thumbnailSize, clickListener);
        }
    }

    // Grid and image settings
    private int columnWidth = 0;
    /**
     * Both values are set in onCreate from the display size.
     */
    private int columnCount = 0;
    private int layoutStyle = 1;

    /**
     * Holds the chosen position across the asynchronous permission request.
     */
    private int selectedPosition;
    /**
     * Set to 2 before asking for storage access; onRequestPermissionsResult matches 2.
     */
    int permissionRequestCode;

    @Override
    public final void onPhotoClick(int position) {
        try {
            // The detail activity is loaded by name. If the class is absent, the
            // ClassNotFoundException is swallowed and the tap does nothing.
            final Class<?> contentActivityClass = Class.forName("com.mivorio.dev712252.app778962.Gallery144253_Content");

            Intent intent = new Intent(this, contentActivityClass);

            // Clear any activities above the target if it is already running
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The detail activity receives the tapped adapter position under "index_position".
            intent.putExtra("index_position", position);

            // Start the activity
            ActivityNavigator.startActivity(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // grantResults is empty when the request was interrupted, so that case is treated
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save the selected image as the wallpaper.
                    setAsWallpaper(selectedPosition);
                }

                // Returns so that code 2 never reaches the superclass.
                return;
            }
            default: {
                // Default case
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }
    }
}
