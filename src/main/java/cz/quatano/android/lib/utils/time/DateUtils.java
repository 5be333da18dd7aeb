package cz.quatano.android.lib.utils.time;

import cz.quatano.android.lib.utils.VariableUtils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static long getDayDifference(Date from, Date to) {
        long difference = from.getTime() - to.getTime();
        // Rounded, so a day shortened or lengthened by a daylight saving switch still counts as one.
        return Math.round(difference / (24 * 60 * 60 * 1000d));
    }

    public static Date epochToDate(long epoch) {
        // Only values whose longLength is exactly 10 are treated as epoch seconds. Any other
        // length, such as a millisecond value, returns null.
        if (VariableUtils.longLength(epoch) == 10) {
            Calendar cal = Calendar.getInstance();

            cal.setTimeInMillis(epoch * 1000);

            return cal.getTime();

        } else {
            return null;
        }
    }

    public static Date getStartOfDate(Date date) {
        // Clone so the caller's Date is not changed by the setters below. The deprecated setters
        // act in the default time zone.
        Date dateClone = (Date) date.clone();
        dateClone.setHours(0);
        dateClone.setMinutes(0);
        dateClone.setSeconds(0);
        // Datum v epoch je bez milisekund, ale v milisekundach
        return new Date(dateClone.getTime() / 1000 * 1000);
    }

    public static Date getEndOfDate(Date date) {
        Date dateClone = (Date) date.clone();
        dateClone.setHours(23);
        dateClone.setMinutes(59);
        dateClone.setSeconds(59);
        // Datum v epoch je bez milisekund, ale v milisekundach
        return new Date(dateClone.getTime() / 1000 * 1000);
    }



}
