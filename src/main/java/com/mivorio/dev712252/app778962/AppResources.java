package com.mivorio.dev712252.app778962;

import android.content.Context;

/**
 * The application's own label.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * The label resource id from the manifest's application entry, 0 when it has none.
     */
    public static int getResourceId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app name for a label resource id from getResourceId; app_name when the id is 0 or -1.
     */
    public static String getName(Context context, int resId) {
        // Any id that is not positive falls back to app_name, so 0 never reaches getString.
        return context.getString(resId > 0 ? resId : R.string.app_name);
    }
}
