package com.mivorio.dev712252.app778962;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio296991 outer;

    TrackInfoFailureRunnable(Audio296991 self) {
        this.outer = self;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
