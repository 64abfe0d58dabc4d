package com.fennorex.anachidhamasiya;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss"; 0 is "0:00". */
    static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
