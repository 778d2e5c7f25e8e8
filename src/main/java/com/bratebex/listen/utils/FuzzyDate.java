package com.bratebex.listen.utils;

import com.bratebex.listen.controller.ListenMainApplication;

/**
 * Human-readable time spans, such as "5 hours" or "1 minute", built from the language strings.
 */
public class FuzzyDate {

    private static final long MINUTE_MS = 60 * 1000L;
    private static final long HOUR_MS = 60 * MINUTE_MS;

    /**
     * The time from now until timeMs in whole hours, or in whole minutes (at least 1) when under
     * an hour, e.g. "49 hours". A time already past gives null.
     */
    public static String getTimeUntil(long timeMs) {
        long span = timeMs - System.currentTimeMillis();
        if (span < 0) return null;

        ListenMainApplication app = ListenMainApplication.getInstance();
        if (span >= HOUR_MS) {
            long hours = span / HOUR_MS;
            return hours + " " + app.getLanguageString(hours == 1 ? "time_hour" : "time_hours");
        }
        long minutes = Math.max(1, span / MINUTE_MS);
        return minutes + " " + app.getLanguageString(minutes == 1 ? "time_minute" : "time_minutes");
    }
}
