package com.bratebex.listen.utils;

import com.bratebex.listen.controller.ListenMainApplication;

/**
 * Human-readable time spans, such as "3 days" or "1 hour", built from the language strings.
 */
public class FuzzyDate {

    private static final long MINUTE_MS = 60 * 1000L;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    private static final long DAY_MS = 24 * HOUR_MS;

    /**
     * The time from now until timeMs in its largest whole unit: days, else hours, else minutes.
     * A time already past gives null.
     */
    public static String getTimeUntil(long timeMs) {
        long span = timeMs - System.currentTimeMillis();
        if (span < 0) return null;

        ListenMainApplication app = ListenMainApplication.getInstance();
        if (span >= DAY_MS) {
            long days = span / DAY_MS;
            return days + " " + app.getLanguageString(days == 1 ? "time_day" : "time_days");
        } else if (span >= HOUR_MS) {
            long hours = span / HOUR_MS;
            return hours + " " + app.getLanguageString(hours == 1 ? "time_hour" : "time_hours");
        }
        long minutes = Math.max(1, span / MINUTE_MS);
        return minutes + " " + app.getLanguageString(minutes == 1 ? "time_minute" : "time_minutes");
    }
}
