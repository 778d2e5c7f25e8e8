package app.sdk.core.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Time helpers of the SDK.
 */
public final class TimeUtils {

    /**
     * The format of absolute action times. Shared: whoever uses it sets its time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    /**
     * How long after a lifecycle run the next one is due.
     */
    public static final long LIFECYCLE_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);

    private TimeUtils() {
    }

    public static boolean isDue(long timestamp, long lastLifecycleTimestamp) {
        return timestamp - lastLifecycleTimestamp >= LIFECYCLE_INTERVAL_MS;
    }

    /**
     * The UTC hour a time falls in, e.g. "2025010113", the key counters and errors are kept under.
     */
    public static String toEpochKey(long timeMs) {
        return utc("yyyyMMddHH").format(new Date(timeMs));
    }

    public static String toIsoString(long timeMs) {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(timeMs));
    }

    /**
     * Epoch ms of an ISO UTC time ("yyyy-MM-dd'T'HH:mm:ss", optional 'Z') or of a number of ms. No
     * time means never (Long.MAX_VALUE); an unreadable one means long ago (0).
     */
    public static long parseTimestamp(String time) {
        if (time == null || time.trim().isEmpty()) {
            return Long.MAX_VALUE;
        }
        try {
            return Long.parseLong(time.trim());
        } catch (NumberFormatException notANumber) {
            try {
                return utc("yyyy-MM-dd'T'HH:mm:ss").parse(time.trim()).getTime();
            } catch (ParseException e) {
                return 0L;
            }
        }
    }

    /**
     * The local time minuteOfDay minutes after midnight of the display date ("yyyy-MM-dd"), or of
     * today when the date is absent or unreadable.
     */
    public static Date resolveDate(String displayDate, int minuteOfDay) {
        Calendar calendar = Calendar.getInstance();
        if (displayDate != null) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(displayDate));
            } catch (ParseException e) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, minuteOfDay);
        return calendar.getTime();
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
