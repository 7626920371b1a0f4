package com.mivorio.dev712252.app778962;

import java.util.Locale;

/**
 * Formats a playback time for the seek bar labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss". Negative values show as 0:00.
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        // Minutes do not roll over into hours: 3 725 000 ms is 3725 s, shown as "62:05". Locale.US
        // keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
