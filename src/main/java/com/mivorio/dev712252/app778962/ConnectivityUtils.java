package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks through the application context.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * @return true when the active network is connected
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Same answer as {@link #isConnected()}: a connected network counts as online.
     */
    public static boolean isOnline() {
        // Kept separate from isConnected so callers can ask either question and get the same
        // answer.
        return isConnected();
    }
}
