package com.evretec.retro.ringtones;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, "m:ss".
     */
    static String format(int millis) {
        // Integer division drops the remainder: 61_999 ms gives "1:01". Minutes are not capped, so
        // 3_600_000 gives "60:00".
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII on every device locale.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
