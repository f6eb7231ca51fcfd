package com.velbevik.date;

import java.util.Calendar;
import java.util.Date;

/**
 * Date comparisons done in the device's default time zone via Calendar.getInstance().
 */
public final class DateUtils {


    /**
     * Tells whether the two {@link Date} are on the same day or not.
     *
     * @param date1 the first {@link Date}
     * @param date2 the second {@link Date}
     * @return {@code true} if they're on the same day, {@code false} otherwise.
     */
    public static boolean isSameDay(final Date date1, final Date date2) {
        // A null on either side gives false, never an exception.
        if (date1 != null && date2 != null) {
            // Both calendars use the default zone, so 23:30 and 00:30 an hour later are different
            // days.
            final Calendar day1 = Calendar.getInstance();
            day1.setTime(date1);
            final Calendar day2 = Calendar.getInstance();
            day2.setTime(date2);
            final boolean sameYear = isSameYear(day1, day2);
            // DAY_OF_YEAR alone is not enough: day 1 of any two years compares equal, hence the
            // year check.
            if (sameYear && (day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the two {@link Calendar} are on the same year or not.
     *
     * @param cal1 the first {@link Calendar}
     * @param cal2 the second {@link Calendar}
     * @return {@code true} if they're on the same year, {@code false} otherwise.
     */
    public static boolean isSameYear(final Calendar cal1, final Calendar cal2) {
        boolean sameYear = false;
        if (cal1 != null && cal2 != null) {
            // ERA is compared because Gregorian YEAR counts from 1 in both eras.
            if ((cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA))
                    && (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))) {
                sameYear = true;
            }
        }

        return sameYear;
    }
}
