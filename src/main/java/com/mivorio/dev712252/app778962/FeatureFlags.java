package com.mivorio.dev712252.app778962;

import android.content.res.Resources;

/**
 * Features switched by shipped settings.
 */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    /**
     * The R.bool.Gallery144253_wallpaper_disabled setting; false before the application has started.
     */
    public static boolean isWallpaperDisabled() {
        final Resources resources = MivorioApplication.getAppResources();
        // Null resources mean the application has not started yet, and the wallpaper then counts
        // as enabled.
        return resources != null && resources.getBoolean(R.bool.Gallery144253_wallpaper_disabled);
    }
}
