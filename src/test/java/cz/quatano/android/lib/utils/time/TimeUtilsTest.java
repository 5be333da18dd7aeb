/*
 * Checks DateUtils, CalendarUtils and StringTimeUtils against fixed instants. It covers epoch
 * seconds against milliseconds, whole-day counts across a clock change, exact month bounds, and
 * RFC 2822 dates under a Czech device language.
 */
package cz.quatano.android.lib.utils.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

	@Test
	public void dateUtilsTakesEpochSecondsOnlyAndCountsWholeDays() {
		// 1,700,000,000 seconds times 1000 gives the Date's 1,700,000,000,000 ms.
		assertEquals(1700000000000L, DateUtils.epochToDate(1700000000L).getTime());
		// A millisecond-sized input is rejected with null.
		assertNull(DateUtils.epochToDate(1700000000000L));

		// eight days that include the switch to summer time
		Calendar from = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
		// Clearing zeroes the time of day, so both calendars sit at midnight.
		from.clear();
		from.set(2024, Calendar.APRIL, 2);
		Calendar to = (Calendar) from.clone();
		to.set(2024, Calendar.MARCH, 25);
		// The span is 8×24−1 hours, so truncating milliseconds by a day would give 7. The later
		// date is passed first and the result is still positive 8.
		assertEquals(8, DateUtils.getDayDifference(from.getTime(), to.getTime()));
	}

	@Test
	public void calendarUtilsGivesTheExactBoundsOfTheMonth() {
		Calendar day = Calendar.getInstance();
		// The time of day, down to 456 ms, must be dropped or filled in by the bounds.
		day.set(2024, Calendar.FEBRUARY, 15, 10, 20, 30);
		day.set(Calendar.MILLISECOND, 456);
		Calendar expected = Calendar.getInstance();
		expected.clear();
		expected.set(2024, Calendar.FEBRUARY, 1);
		assertEquals(expected.getTimeInMillis(), CalendarUtils.getStartOfMonth(day).getTimeInMillis());
		expected.set(2024, Calendar.FEBRUARY, 29, 23, 59, 59);
		expected.set(Calendar.MILLISECOND, 999);
		// 2024 is a leap year, so February ends on the 29th at 23:59:59.999.
		assertEquals(expected.getTimeInMillis(), CalendarUtils.getEndOfMonth(day).getTimeInMillis());
		assertEquals("10:20", CalendarUtils.getHoursMinutes(day));
		// After the three calls the argument still reads the 15th.
		assertEquals(15, day.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	@Config(qualifiers = "cs")
	public void rfc2822DatesHaveEnglishNamesOnAnyDeviceLanguage() {
		// 15 March 2024, 12:00 UTC: Friday the 15th, or Saturday the 16th east of UTC+12
		String date = StringTimeUtils.toRFC2822(new Date(1710504000000L));
		// The produced string is the assertion message, so a failure shows it.
		assertTrue(date, date.matches("(Fri, 15|Sat, 16) Mar 2024 .*"));
	}
}
