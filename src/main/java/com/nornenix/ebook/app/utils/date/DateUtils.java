/*
 * Date helpers that use the device's default time zone and calendar: whether a time is today,
 * whole days between two times, and two text formats. Each call makes its own Calendar or
 * SimpleDateFormat, since SimpleDateFormat is not thread-safe and can't be shared.
 */
package com.nornenix.ebook.app.utils.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Whether the time (ms) falls on today's calendar date. */
    public static boolean isToday(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /** Whole days from start to end (ms), counted by calendar date. */
    public static int daysBetween(long start, long end) {
        // Both times are moved to midnight first, so only dates count: 23:00 one day to 01:00 the
        // next gives 1, not 0. An end before the start gives a negative number.
        return (int) ((dayStart(end) - dayStart(start)) / DAY_MS);
    }

    private static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // the offset of daylight saving time is kept out of the day count
        return c.getTimeInMillis() + c.get(Calendar.DST_OFFSET);
    }

    /** The date of a time as yyyy-MM-dd. */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    /** The time now as yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
