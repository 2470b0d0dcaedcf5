/*
 * Checks the date helpers under Robolectric. isSameDay compares calendar days in the JVM default
 * zone, which the tests change and restoreZone puts back after each test. The formatting helpers
 * render recent times relatively and render dates in the zone passed to them.
 */
package app.forum.util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The date rules of the forum lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
	/**
	 * Captured when the test instance is built, before any test changes the default zone, so
	 * restoreZone can reset it.
	 */
	private final TimeZone deviceZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(deviceZone);
	}

	@Test
	public void theSameDayIsTheDevicesCalendarDay() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		// 2026-03-01 23:30 and 2026-03-02 00:30 on the device: one hour apart, two days
		Date lateEvening = new Date(1772389800000L);
		Date afterMidnight = new Date(1772393400000L);
		assertFalse(DateUtils.isSameDay(lateEvening, afterMidnight));
		// 2026-03-02 01:00 and 23:00 on the device fall on two UTC days, but on one device day
		assertTrue(DateUtils.isSameDay(new Date(1772395200000L), new Date(1772474400000L)));
		// The same two instants fall on one day once the default zone moves ten hours west, which
		// shows that the default zone drives the result.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		assertTrue(DateUtils.isSameDay(lateEvening, afterMidnight));
	}

	@Test
	public void recentTimesAreRelativeAndDatesFollowTheGivenZone() {
		Date fiveMinutesAgo = new Date(System.currentTimeMillis() - 5 * 60000L);
		assertEquals("5 minutes ago",
				DateUtils.formatRelative(RuntimeEnvironment.getApplication(), fiveMinutesAgo, TimeZone.getDefault()));
		// The same instant is formatted in two zones; one hour west of UTC puts it back in the
		// previous calendar day.
		Date utcMidnight = new Date(1772409600000L);
		assertEquals("Mar 2, 2026", DateUtils.formatDate(RuntimeEnvironment.getApplication(), utcMidnight,
				TimeZone.getTimeZone("UTC")));
		assertEquals("Mar 1, 2026", DateUtils.formatDate(RuntimeEnvironment.getApplication(), utcMidnight,
				TimeZone.getTimeZone("GMT-01:00")));
	}
}
