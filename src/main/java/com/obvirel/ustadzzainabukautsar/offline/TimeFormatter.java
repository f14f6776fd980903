package com.obvirel.ustadzzainabukautsar.offline;

/** Formats a time in ms as m:ss, or h:mm:ss from an hour on. */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(java.util.Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
