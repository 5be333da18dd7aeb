package cz.quatano.android.lib.utils.time;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Utility class for working with {@link Calendar}
 *
 */
public class CalendarUtils {

    /**
     * Get {@link Calendar} object set to first day of month
     *
     * @param calendar {@link Calendar} object from which we take the month and set day to 1
     * @return {@link Calendar} object set to first day of month
     */
    public static Calendar getStartOfMonth(Calendar calendar) {
        // Clone first so the caller's calendar is never changed; only the copy is moved to the
        // first day and midnight.
        Calendar calendarNew = (Calendar) calendar.clone();
        // getActualMinimum reads the first day from the calendar itself instead of assuming a
        // fixed value.
        calendarNew.set(Calendar.DAY_OF_MONTH, calendarNew.getActualMinimum(Calendar.DAY_OF_MONTH));
        setStartOfDay(calendarNew);
        return calendarNew;
    }

    /**
     * Get {@link Calendar} object set to last day of month
     *
     * @param calendar {@link Calendar} object from which we take the month
     * @return {@link Calendar} object set to last day of month
     */
    public static Calendar getEndOfMonth(Calendar calendar) {
        Calendar calendarNew = (Calendar) calendar.clone();
        // getActualMaximum follows the real month length, so February 2024 gives 29 and February
        // 2023 gives 28.
        calendarNew.set(Calendar.DAY_OF_MONTH, calendarNew.getActualMaximum(Calendar.DAY_OF_MONTH));
        setEndOfDay(calendarNew);
        return calendarNew;
    }

    /**
     * Set time of {@link Calendar} object to the beginning of day(0:00:00)
     *
     * @param calendar {@link Calendar} object
     * @return {@link Calendar} object with start of day(0:00:00)
     */
    public static Calendar setStartOfDay(Calendar calendar) {
        // Changes the passed calendar in place and returns that same object; use getStartOfDay to
        // keep the input intact.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Set time of {@link Calendar} object to the end of day(23:59:59)
     *
     * @param calendar {@link Calendar} object
     * @return {@link Calendar} object with end of day(23:59:59)
     */
    public static Calendar setEndOfDay(Calendar calendar) {
        // Changes the passed calendar in place and returns it; getEndOfDay works on a copy
        // instead.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    /**
     * Get {@link Calendar} object set to beginning of day(0:00:00)
     *
     * @param calendar {@link Calendar} object
     * @return new {@link Calendar} object with start of day(0:00:00)
     */
    public static Calendar getStartOfDay(Calendar calendar) {
        // Reassigning the parameter to a clone leaves the caller's object untouched.
        calendar = (Calendar) calendar.clone();
        return setStartOfDay(calendar);
    }

    /**
     * Get {@link Calendar} object set to end of day(23:59:59)
     *
     * @param calendar {@link Calendar} object
     * @return new {@link Calendar} object with end of day(23:59:59)
     */
    public static Calendar getEndOfDay(Calendar calendar) {
        calendar = (Calendar) calendar.clone();
        return setEndOfDay(calendar);
    }

    /**
     * Returns {@link Calendar} object in Unix timestamp form.
     *
     * @param cal Calendar object which is parsed to timestamp
     * @return {@link Calendar} in Unix timestamp form
     */
    public static long calToEpoch(Calendar cal) {
        // Integer division truncates toward zero: 1500 ms gives 1 and -1500 ms gives -1.
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Get String in "kk:mm"(hours:minutes) of {@link Calendar} object
     *
     * @param calendar that contains hours and minutes we need
     * @return String in 'kk:mm' format
     */
    public static String getHoursMinutes(Calendar calendar) {
        return DateFormat.format("kk:mm", calendar).toString();
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss.SS" string into a {@link Calendar}.
     */
    public static Calendar toStrftime(String dateTime) throws ParseException {
        final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SS";
        SimpleDateFormat df = new SimpleDateFormat(dateTimeFormat);
        // The returned Date is ignored; the result is the formatter's own calendar, which parse
        // has set to the parsed time. Text that does not match the pattern throws ParseException.
        df.parse(dateTime);
        return df.getCalendar();
    }
    /**
     * Returns last day of year based on inputCal argument.
     */
    public static Calendar getLastDayOfYear(Calendar inputCal) {
        Calendar cal = (Calendar)inputCal.clone();
        // Going to next year, setting day 1 and then stepping back one day always lands on 31
        // December, whatever the year length. Time-of-day fields keep their values.
        cal.add(Calendar.YEAR, 1);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        return cal;
    }
}
