package cz.quatano.android.lib.utils.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringTimeUtils {

    /**
     * The Default Timezone used for dateLabelRepresentation and datePickerDialog for translating to
     * epoch format.
     * GMT_ZONE: +0:00 UTC + 0 minutes
     * DATE_PICKER_DIALOG_DEFAULT_ZONE: +1:00 UTC + 1 hour
     */
    private static final TimeZone DATE_PICKER_DIALOG_DEFAULT_TIMEZONE = TimeZone.getTimeZone("Europe/Prague");

    /**
     * Return time from "YYYY-MM-DD HH24:MI:SS" String. Instead, it parses first "HH24" and second "MI"
     * string value.
     *
     * @param dateTimeString String in "YYYY-MM-DD HH24:MI:SS" format
     * @return time in "HH24:MI" format
     */
    public static String getHourMinutes(String dateTimeString) {
        // Takes the text between the first space and the last colon, so "2024-03-05 14:07:59"
        // gives "14:07". With no space the start is 0, and with no colon substring throws.
        int indexStart = dateTimeString.indexOf(" ") + 1;
        int indexEnd = dateTimeString.lastIndexOf(":");
        return dateTimeString.substring(indexStart, indexEnd);
    }

    // TODO: move to separate class
    public static String getDateString() {
        // The current date is read in the fixed zone, not the device zone, so near midnight the
        // day can differ from the device clock.
        Calendar calendar = Calendar.getInstance(DATE_PICKER_DIALOG_DEFAULT_TIMEZONE);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return getFormattedDate(year, month, day);
    }

    // TODO: move to separate class
    public static String getDateString(Date date) {
        // A Date is an instant; it is placed in the fixed zone before the day fields are read.
        Calendar calendar = Calendar.getInstance(DATE_PICKER_DIALOG_DEFAULT_TIMEZONE);
        calendar.setTime(date);
        return getDateString(calendar);
    }

    // TODO: move to separate class
    public static String getDateString(Calendar calendar) {
        // Uses the calendar's own time zone, unlike the overloads that take no argument or a Date.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return getFormattedDate(year, month, day);
    }

    // TODO: move to separate class
    public static String getTimeString() {
        Calendar calendar = Calendar.getInstance(DATE_PICKER_DIALOG_DEFAULT_TIMEZONE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // For example, 9:05 gives "09:05".
        return padDigit(hour) + ":" + padDigit(minute);
    }

    // TODO: move to separate class
    public static String getTimeString(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return padDigit(hour) + ":" + padDigit(minute);
    }

    // TODO: move to separate class
    public static String getFormattedDate(int year, int month, int day) {
        // date format to date string
        String dayString = String.valueOf(day);
        // month is zero-based as in Calendar, hence the +1 below. Year 2024, month 0 and day 5
        // give "05.01.2024".
        if (dayString.length() == 1) {
            dayString = "0" + String.valueOf(day);
        } else {
            dayString = String.valueOf(day);
        }

        // date format to month string
        String monthString = String.valueOf(month + 1);
        if (monthString.length() == 1) {
            dayString = dayString + ".0" + String.valueOf(month + 1);
        } else {
            dayString = dayString + "." + String.valueOf(month + 1);
        }

        dayString = dayString + "." + String.valueOf(year);

        return dayString;
    }

    // TODO: should be moved to separate class - in this case for Calendar class
    public static String padDigit(int digit) {
        // Values below 10 get one leading zero; 10 and above are returned unchanged.
        if (digit < 10) {
            return "0" + String.valueOf(digit);
        }

        return String.valueOf(digit);
    }

    /**
     * Formats date as "yyyy-MM-dd HH:mm:ss.SS" (timezone:"Europe/Prague")
     *
     * @param date The date object
     * @return formatted {@link String}
     */
    public static String toStrftime(Date date) {
        // The Date is rendered in the fixed zone, not the device zone.
        Calendar calendar = Calendar.getInstance(DATE_PICKER_DIALOG_DEFAULT_TIMEZONE);
        calendar.setTime(date);
        return toStrftime(calendar);
    }

    /**
     * Formats calendar as "yyyy-MM-dd HH:mm:ss.SS" using the calendar's timezone
     *
     * @param calendar The calendar object
     * @return formatted {@link String}
     */
    private static String toStrftime(Calendar calendar) {
        final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss.SS";
        SimpleDateFormat df = new SimpleDateFormat(dateTimeFormat);
        // Setting the calendar makes the formatter use its time zone. "SS" prints at least two
        // digits of milliseconds: 5 prints as "05" and 123 as "123".
        df.setCalendar(calendar);
        return df.format(calendar.getTime());

    }

    /**
     * Formats date as "EEE, dd MMM yyyy HH:mm:ss Z"
     *
     * @param date The date object
     * @return formatted {@link String}
     */
    public static String toRFC2822(Date date) {
        final String dateTimeFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
        // Uses the default time zone; day and month names are English, as RFC 2822 requires.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateTimeFormat, Locale.US);
        return dateFormat.format(date);
    }
}
