/*
 * Runnable that closes the track info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev712252.app778962;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio296991 activity;

    TrackInfoFailureRunnable(Audio296991 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio296991.DIALOG_TRACK_INFO_PROGRESS_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
