package com.mivorio.dev712252.app778962;

import android.content.Context;

/**
 * Facts about how the app is shown.
 */
public final class AppInfo {
    /**
     * Holds only static helpers.
     */
    private AppInfo() {
    }

    /**
     * The current orientation, Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getDisplayMode(Context context) {
        // Changes on rotation, so it is read each time rather than cached.
        return context.getResources().getConfiguration().orientation;
    }
}
