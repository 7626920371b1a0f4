/*
 * Static helper that starts an activity by handing the intent straight to the given screen's
 * startActivity.
 */
package com.mivorio.dev712252.app778962;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts activities from a screen.
 */
public final class ActivityNavigator {
    private ActivityNavigator() {
    }

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
