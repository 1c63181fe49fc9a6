package com.mivorio.dev622020.app1024791;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from an hour up.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // Negative input shows as 0:00, and the division drops leftover milliseconds: 59999 gives
        // 0:59, 3600000 gives 1:00:00.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
