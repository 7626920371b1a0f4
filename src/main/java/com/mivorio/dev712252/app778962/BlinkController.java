package com.mivorio.dev712252.app778962;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread while running is set. The caller
 * posts runnable the first time and clears running (and removes the callbacks) to stop it.
 */
public class BlinkController {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long interval = 500L;
    public boolean running;

    public BlinkController(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after each run, so once running is cleared the task runs at most once
                // more and is not posted again.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
