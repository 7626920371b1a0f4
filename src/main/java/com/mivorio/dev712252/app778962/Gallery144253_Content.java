/*
 * Shows the bundled asset photos in a swipeable pager whose pages are built from parallel resource
 * arrays of file names, titles and captions, and lets the user toggle captions, share the current
 * photo or set it as wallpaper. onCreate must settle captionsVisible and imageCache before
 * attaching the adapter, because the adapter passes both to every fragment it creates. Caption
 * changes reach live pages through applyCaptionState and the adapter's map of weak fragment
 * references. Setting a wallpaper checks the storage write permission, copies the asset into a
 * Pictures subfolder, resolves a media-store URI and offers an ATTACH_DATA chooser, or writes the
 * asset stream straight into WallpaperManager. A receiver registered in onCreate and unregistered
 * in onDestroy confirms a direct write, and caption visibility survives recreation under the
 * "CaptionState" bundle key.
 */
package com.mivorio.dev712252.app778962;

import android.Manifest;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery144253_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so every instance of this activity shares one helper; in this class it is read only
	 * by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * Set to 2 in setWallpaperWithPermission before the rationale dialog uses it, which matches
     * the literal 2 in the no-rationale request and case 2 in onRequestPermissionsResult.
     */
    private int permissionRequestCode;

	/**
	 * The <code>ViewPager</code> that will display the object collection.
	 */
	PhotoViewPager pager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	PhotoPagerAdapter pagerAdapter;
	int selectedPosition = -1;
    /**
     * When true, onCreate opens the pager at the page given by an "index_position" intent extra.
     */
    private boolean restorePosition = true;
    /**
     * Read once when the activity is constructed; it gates the context-menu item, the options-menu
     * item and every branch of setAsWallpaper.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Besides keeping the captions menu item, this flag gives captionsVisible its default on a
     * fresh start.
     */
    private boolean captionsEnabled = true;

	/**
	 * FragmentStatePagerAdapter destroys and recreates page fragments as they leave and enter
	 * range, so the activity keeps weak references by position to reach live pages without holding
	 * them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keys are page positions; a missing key and a cleared reference both read as no live
         * fragment, which the caption loop in onOptionsItemSelected relies on.
         */
        Map<Integer,WeakReference<Fragment>> photoFragments = new HashMap<Integer,WeakReference<Fragment>>();

		/**
		 * Create a new PagerAdapter instance
		 * @param fm from fragment manager retrieved via <code>getSupportFragmentManager()</code>
		 */
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry is cleared rather than removed, so a later get() on it returns null
            // instead of a destroyed fragment.
            final WeakReference<Fragment> fragmentRef = photoFragments.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

		@Override
		public final int getCount() {
			// The page count is the length of the file-name array, read again on each call; the
			// title and caption arrays are indexed by the same position, so each needs at least as
			// many entries.
			return getResources().getStringArray(R.array.Gallery144253_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
            Fragment retVal = null;
            final Resources res = getResources();
            if (res != null) {
                final String[] files = res.getStringArray(R.array.Gallery144253_photo_files);
                final String[] titles = res.getStringArray(R.array.Gallery144253_photo_titles);
                final String[] captions = res.getStringArray(R.array.Gallery144253_photo_captions);
                if (files != null && titles != null && captions != null) {
                    // The asset path uses the same folder prefix as getPhotoPath, so sharing and
                    // wallpaper resolve the same file as the page; captionsVisible is read now, so
                    // a newly created page starts in the current caption state.
                    retVal = PhotoViewerFragment.newInstance("Gallery144253/gallery_778962_712252_144253/" + files[position], titles[position], captions[position], captionsVisible, imageCache);
                }
            }
            // Stays null when resources or any of the three arrays are unavailable.
            return retVal;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the manager still holds for this position, or
            // calls getItem to build one; applyCaptionState also fetches pages through this
            // method.
            Object retVal = super.instantiateItem(container, position);
            if (retVal != null) {
                final PhotoViewerFragment photoFragment = (PhotoViewerFragment)retVal;
                final WeakReference<Fragment> fragmentRef = photoFragments.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                // The old reference for the position was cleared first, so the map holds one entry
                // per position pointing at the newest fragment.
                photoFragments.put(Integer.valueOf(position), new WeakReference<Fragment>(photoFragment));
            }
            return retVal;
        }
	}

    //==============================================================================================
    // OVERRIDDEN ACTIVITY FUNCTIONS
    //==============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery144253_activity_title);
        if (savedInstanceState != null) {
            // A saved state wins over the default, and a bundle without the key yields true.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        // imageCache must be set before the adapter is attached, since getItem passes it to
        // each new fragment.
        imageCache = ImageCache.getInstance(this);

        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; the receiver only reacts while
        // wallpaperPending is true.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts 16 dp into pixels for the screen density, so a density of 2.0 gives a 32 px gap
		// between pages.
		pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
        // The activity itself handles scroll and selection callbacks to keep the captions of
        // visible pages in step with captionsVisible.
        pager.setOnPageChangeListener(this);

        if (restorePosition) {
            int deepLinkPosition = -1;
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
				// -1 marks a missing extra, so only a supplied position reaches showPage.
				deepLinkPosition = extras.getInt("index_position", -1);
			}
            if (deepLinkPosition != -1) {
				pager.showPage(deepLinkPosition, false);
			}
		}

        AdHelper.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
		    // The group id, not the item id, identifies the action: group 1 is wallpaper and group
		    // 3 is share, the ids onContextItemSelected switches on.
		    menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;

        final int itemPosition = pager.getCurrentItem();
        if (itemPosition != -1) {
            int id = item.getGroupId();
            // Switches on the group id set in onCreateContextMenu; any other group goes straight
            // to the superclass.
            switch (id) {
                case 1: {
                    if (wallpaperEnabled) {
                        setWallpaperWithPermission();
                    }
                    // Reported as handled even when the wallpaper feature is off, so the selection
                    // is consumed either way.
                    retVal = true;
                }
                    break;
                case 2: {
                    retVal = true;
                }
                    break;
                case 3: {
                    if (shareEnabled) {
                        // createShareIntent returns null when the position has no file name, and
                        // then no activity is started.
                        final Intent shareIntent = createShareIntent(itemPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    retVal = true;
                }
                    break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        // retVal can only still be false here when the pager reported position -1, because every
        // case above either sets it or returns.
        if (!retVal) {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = false;
        // The whole menu resource is inflated first, then items for disabled features are removed
        // by id.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Added in group 0 with the id R.id.share, so onOptionsItemSelected handles it in the
            // same switch as the inflated items.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        retVal = super.onCreateOptionsMenu(menu);
        return retVal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            case R.id.captions: {
                // The toggle is global: the current page animates, other live pages switch without
                // animation.
                captionsVisible = !captionsVisible;
                int selectedPage = pager.getCurrentItem();
                applyCaptionState(selectedPage, captionsVisible, true);
                // Walks every position but touches only fragments still alive in the map; pages
                // built later take the new flag from getItem.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    final WeakReference<Fragment> fragmentRef = pagerAdapter.photoFragments.get(i);
                    final PhotoViewerFragment photoFragment = (PhotoViewerFragment)((fragmentRef != null) ? fragmentRef.get() : null);
                    if (i != selectedPage && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                retVal = true;
            }
                break;
            case R.id.set_as_wallpaper: {
                setWallpaperWithPermission();
                retVal = true;
            }
                break;
            case R.id.share: {
                startActivity(createShareIntent(pager.getCurrentItem()));
                retVal = true;
            }
                break;
            default: {
                retVal = super.onOptionsItemSelected(item);
            }
        }

        return retVal;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default as onCreate, so both restore paths agree.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    //==============================================================================================
    // IMPLEMENTED LISTENER FUNCTIONS
    //==============================================================================================

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, the page at position and the one to its right are both on screen, so
        // both get the current flag; at the last page position + 1 is out of range and
        // applyCaptionState ignores it.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.pageState = null;
        applyCaptionState(position, captionsVisible, false);
    }

    //==============================================================================================
    // IMPLEMENTED ABSTRACT FUNCTIONS
    //==============================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery144253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //==============================================================================================
    // PUBLIC/PRIVATE FUNCTIONS AND CLASSES
    //==============================================================================================

    private Uri copyImageToPictures(int position, boolean forWallpaper) {
        // Copies the photo asset at position into a subfolder of the public Pictures directory
        // under a unique name, then asks the media scanner to index it, and returns the file URI
        // of the copy, or null when the position has no photo.
        Uri retVal = null;
        final String photoFilePath = getPhotoPath(position);
        if (photoFilePath != "") {
            final Uri uri = Uri.parse(photoFilePath);
            if (uri != null) {
                // For a path ending in beach.png the last segment is beach.png and the extension,
                // cut at the last dot, is .png; a name with no dot gives an empty extension.
                String imageFilename = uri.getLastPathSegment();
                // A file name without a dot has no extension.
                String imageExt = imageFilename.substring(imageFilename.lastIndexOf(".") >= 0 ? imageFilename.lastIndexOf(".") : imageFilename.length());
                if (forWallpaper) {
                    if (imageFilename != null && !"".equals(imageFilename)) {
                        imageExt = imageFilename.substring(imageFilename.lastIndexOf(".") >= 0 ? imageFilename.lastIndexOf(".") : imageFilename.length());
                        // A wallpaper copy keeps the source extension but takes the base name
                        // wallpaper, so beach.png becomes wallpaper.png, or wallpaper1.png if that
                        // name exists.
                        imageFilename = "wallpaper";
                    } else {
                        imageFilename = "wallpaper";
                        imageExt = ".jpg";
                    }
                } else if (imageFilename == null || "".equals(imageFilename)) {
                    imageFilename = "image";
                    imageExt = ".jpg";
                }
                File destinationDir;
                // On API 8 and later the public Pictures directory comes from the platform call;
                // older builds assemble the same kind of path from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Twice");
                } else {
                    destinationDir = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Twice");
                }
                if (!destinationDir.exists()) {
                    destinationDir.mkdirs();
                }
                String directory = destinationDir.getAbsolutePath();
                if (directory != null) {
                    // uniqueFileUrl returns a file URI string, which is parsed below, and its path
                    // becomes the destination file.
                    directory = uniqueFileUrl(directory, imageFilename, imageExt);
                }
                retVal = (directory != null) ? Uri.parse(directory) : null;
                final File destinationFile = (retVal != null) ? new File(retVal.getPath()) : null;
                if (destinationFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws FileNotFoundException, an IOException caught below.
                        copyStream(getResources().getAssets().openFd(photoFilePath), destinationFile);
                        // Sent only after a complete copy; the scan runs asynchronously, so
                        // setAsWallpaper can still find no media-store row and then inserts one
                        // itself.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, retVal));
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        // No partial file is left for the media store, and the failure is shown.
                        destinationFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return retVal;
    }
    /**
     * Tries base plus extension, then base1, base2 and so on until no file exists; with
     * wallpaper.jpg and wallpaper1.jpg present it returns the URI for wallpaper2.jpg. It only
     * checks names, and copyStream creates the file later.
     */
    static private String uniqueFileUrl(String parentDir, String fileNameBase, String extension) {
        String retVal = null;

        // Append a counter to the name until no existing file matches
        File linkFile = null;
        int suffix = 0;
        linkFile = new File(parentDir, fileNameBase + extension);
        while (linkFile.exists()) {
            ++suffix;
            linkFile = new File(parentDir, fileNameBase + suffix + extension);
        }
        retVal = "file://" + parentDir + File.separator + linkFile.getName();

        return retVal;
    }

    /**
     * With the write permission already granted it proceeds at once; otherwise it requests it,
     * first through a rationale dialog when the system says one should be shown. The grant arrives
     * in onRequestPermissionsResult, which uses the page current at that moment.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;

        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(Gallery144253_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setAsWallpaper(pager.getCurrentItem());
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery144253_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Only the OK button leads to the system request; Cancel falls
                                // into the default case and nothing happens.
                                ActivityCompat.requestPermissions(Gallery144253_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            break;

                            default:
                            {
                            }
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder( Gallery144253_Content.this )
                        .setMessage( message )
                        .setPositiveButton( android.R.string.ok, dialogClickListener )
                        .setNegativeButton( android.R.string.cancel, dialogClickListener )
                        .create()
                        .show();
            } else {
                // Uses the same request code, 2, that onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(Gallery144253_Content.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }
    }

    private void applyCaptionState(int position, boolean captionState, boolean withAnimation) {
        // The bounds check lets callers pass neighbours such as position + 1 without checking them
        // first.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // Returns the live fragment or builds one through getItem, and either way refreshes
            // its entry in photoFragments.
            final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(captionState, withAnimation);
            }
        }
    }

    /**
     * Copies in 8 KB chunks, closes both streams in finally, and rethrows any IOException after
     * printing it, so copyImageToPictures can delete the partial file and show a toast.
     */
    private static void copyStream(AssetFileDescriptor inputSrc, File outputFile) throws IOException {
        byte[] buffer = new byte[8192];

        BufferedInputStream srcStream = null;
        BufferedOutputStream dstStream = null;
        try {
            srcStream = new BufferedInputStream(inputSrc.createInputStream());
            dstStream = new BufferedOutputStream(new FileOutputStream(outputFile));
            int read = 0;
            // read returns -1 at end of stream, and each write uses only the count just read, so a
            // short final chunk is copied exactly.
            while ((read = srcStream.read(buffer)) != -1) {
                dstStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (srcStream != null) {
                    srcStream.close();
                }
                if (dstStream != null) {
                    dstStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }
        }
    }

    /**
     * Builds a JPEG send intent whose stream is a content URI on the app's file-asset provider,
     * with the asset path appended, wrapped in a chooser; it returns null when sharing is off or
     * the position has no file name.
     */
    private Intent createShareIntent(int itemPosition) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                final String photoPath = getPhotoPath(itemPosition);
                if (photoPath != "") {
                    final String originalUrl = "content://com.mivorio.dev712252.app778962.provider.FileAssetProvider/" + photoPath;
                    final Uri shareUri = Uri.parse(originalUrl);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Returns the prefixed asset path, or the empty string for a position outside the array or an
     * empty entry, which callers test for.
     */
    private String getPhotoPath(int photoPosition) {
        String retVal = "";
        final String[] photoFileArray = getResources().getStringArray(R.array.Gallery144253_photo_files);
        if (photoPosition >= 0 && photoPosition < photoFileArray.length) {
            if (!"".equals(photoFileArray[photoPosition])) {
                retVal = "Gallery144253/gallery_778962_712252_144253/" + photoFileArray[photoPosition];
            }
        }
        return retVal;
    }

    /**
     * The chooser route copies the asset to Pictures, finds or creates its media-store entry and
     * offers ACTION_ATTACH_DATA; when no app handles that, a helper fallback or a direct
     * WallpaperManager write follows. wallpaperPending is set before each direct write so the
     * receiver can confirm it.
     */
    private void setAsWallpaper(int itemPosition) {

        if( wallpaperEnabled) {
            // API 9 and later, or where ATTACH_DATA is supported, hand the image to a system
            // chooser; otherwise the asset is streamed straight into the wallpaper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isAttachDataSupported()) {
                if (wallpaperEnabled) {
                    final String photoPath = getPhotoPath(itemPosition);
                    if (photoPath != "") {
                        // wallpaperEnabled is true in this branch, so the copy is named wallpaper
                        // plus the source extension.
                        final Uri imageUri = copyImageToPictures(itemPosition, wallpaperEnabled);
                        final File file = new File(imageUri.getPath());
                        final String filePath = file.getAbsolutePath();

                        Uri contentUri = null;
                        // Looks up the copy by its absolute path in the DATA column; only the
                        // first matching row is used.
                        final Cursor cur = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.MediaColumns._ID
                                },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{
                                        filePath
                                }, null);

                        if (cur != null && cur.moveToFirst()) {
                            int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                            // The row id is appended to the images URI, so id 42 gives the
                            // external images URI ending in /42.
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            // not in the media store yet, so register it
                            if (file.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, filePath);
                                try {
                                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                } catch (IllegalArgumentException e) {
                                    // Android 10 and later refuse _data; the app's own
                                    // provider serves the photo.
                                    contentUri = Uri.parse("content://com.mivorio.dev712252.app778962.provider.FileAssetProvider/" + photoPath);
                                }
                            }
                        }
                        // The cursor is closed on both branches once its row has been read.
                        if (cur != null) {
                            cur.close();
                        }

                        if (contentUri != null) {
                            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the app chosen in the chooser read and write the image behind
                            // the URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.isFallbackAvailable()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    try {
                                        if (photoPath != "") {
                                            // Set wallpaper directly
                                            try {
                                                // Set before setStream so the WALLPAPER_CHANGED
                                                // broadcast caused by the write finds it true and
                                                // shows the success toast; reset on failure so no
                                                // success toast follows.
                                                wallpaperPending = true;

                                                final InputStream imageStream = getResources().getAssets().open(photoPath);
                                                WallpaperManager.getInstance(this).setStream(imageStream);
                                                imageStream.close();

                                                getActivityTitleForAnalytics();
                                            } catch (IOException e1) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e2) {
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (wallpaperEnabled) {
                final String photoPath = getPhotoPath(itemPosition);
                if (photoPath != "") {
                    // Set wallpaper directly
                    try {
                        wallpaperPending = true;

                        final InputStream imageStream = getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(imageStream);
                        imageStream.close();

                        getActivityTitleForAnalytics();
                    } catch (IOException e1) {
                        wallpaperPending = false;
                        // Wallpaper could not be set
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Field initializers run in source order, so captionsEnabled is already true here; onCreate
     * then sets the value from saved state or this default.
     */
    private boolean captionsVisible = captionsEnabled;
    private ImageCache imageCache = null;

    //==============================================================================================
    // OVERRIDDEN ANDROMOACTIVITY FUNCTIONS
    //==============================================================================================

    @Override
    protected int getDetailOverridesResId() {
        // Maps the two unpinned detail styles to their pinned counterparts, with or without
        // background image; any other style passes through unchanged.
        int retVal = super.getDetailOverridesResId();
        if (retVal == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            retVal = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (retVal == R.style.DetailOverrides_UnpinnedNoImage) {
            retVal = R.style.DetailOverrides_PinnedNoImage;
        }
        return retVal;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
	}

    @Override
    protected void onStart() {
        super.onStart();
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must contain the pager and contentAdLayout views that onCreate
        // looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * True only between starting a direct wallpaper write and the next wallpaper-changed
     * broadcast, or a failed write.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Wallpaper changes while nothing is pending show no toast, and clearing the flag
            // limits each direct write to one toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            // The key must match the one read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 comes from both request paths in setWallpaperWithPermission; an empty result
            // means the request was cancelled.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                // Handled here without calling the superclass.
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

}
