package com.mivorio.dev712252.app778962;

import android.app.Activity;
import android.content.Intent;

/**
 * Routes for setting a photo as wallpaper besides handing it to another app.
 */
public final class WallpaperHelper {
    /**
     * Only static methods; no instances.
     */
    private WallpaperHelper() {
    }

    /**
     * Whether showFallback replaces the direct WallpaperManager route when no app takes
     * ATTACH_DATA: true when the system has a wallpaper picker.
     */
    public static boolean isFallbackAvailable() {
        // resolveActivity gives null when nothing handles ACTION_SET_WALLPAPER. Uses the
        // application context, so no Activity is needed.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(MivorioApplication.getAppContext().getPackageManager()) != null;
    }

    /**
     * ATTACH_DATA ("Set as") is a platform action on every API level the app supports.
     */
    public static boolean isAttachDataSupported() {
        return true;
    }

    /**
     * Opens the system wallpaper picker.
     */
    public static void showFallback(Activity activity) {
        ActivityNavigator.startActivity(activity, new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
