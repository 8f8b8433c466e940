/*
 * Checks the attendance time rules in AttendanceTimeUtils' static helpers. A sign-in or sign-out
 * is judged against a standard time by whole minutes. Durations are formatted through
 * Robolectric's application, which supplies the unit strings. The day's setting is picked from a
 * list, time items are validated and copied, and night is told apart from working hours. Every
 * timestamp comes from at(), which fixes one calendar day, so only the clock part differs between
 * cases.
 */
package com.garsadex.pocket.workattendance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.RepeatTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The time rules of attendance: on time, late, early, durations and the day settings. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTimeUtilsTest {

	/**
	 * Builds epoch millis for one fixed local day at the given clock time. Calendar.getInstance
	 * keeps the current millisecond after set(), so it is zeroed; otherwise the cases that sit on
	 * a second boundary would shift from run to run.
	 */
	private static long at(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 14, hour, minute, second);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void signInIsLateOnlyFromTheNextMinute() {
		long std = at(9, 0, 0);
		assertEquals(PB_WaSignTimeType.WA_TIME_ON, AttendanceTimeUtils.judgeSignTime(PB_WaType.WA_BEGIN_WORK, std, at(8, 50, 0)));
		// 9:00:59 is still on time because the whole standard minute counts; lateness begins only
		// at 9:01:00.
		assertEquals(PB_WaSignTimeType.WA_TIME_ON, AttendanceTimeUtils.judgeSignTime(PB_WaType.WA_BEGIN_WORK, std, at(9, 0, 59)));
		assertEquals(PB_WaSignTimeType.WA_TIME_LATE, AttendanceTimeUtils.judgeSignTime(PB_WaType.WA_BEGIN_WORK, std, at(9, 1, 0)));
	}

	@Test
	public void signOutBeforeTheMinuteIsEarly() {
		long std = at(18, 0, 0);
		// 17:59:30 is early even though it is inside the minute before 18:00. 18:00:10 and a
		// sign-out two hours later are both on time, so leaving late is never flagged.
		assertEquals(PB_WaSignTimeType.WA_TIME_EARLY, AttendanceTimeUtils.judgeSignTime(PB_WaType.WA_END_WORK, std, at(17, 59, 30)));
		assertEquals(PB_WaSignTimeType.WA_TIME_ON, AttendanceTimeUtils.judgeSignTime(PB_WaType.WA_END_WORK, std, at(18, 0, 10)));
		assertEquals(PB_WaSignTimeType.WA_TIME_ON, AttendanceTimeUtils.judgeSignTime(PB_WaType.WA_END_WORK, std, at(20, 0, 0)));
	}

	@Test
	public void noStandardTimeIsAlwaysOnTime() {
		// A standard time of 0 means none is set, and even 23:00 is then judged on time.
		assertEquals(PB_WaSignTimeType.WA_TIME_ON, AttendanceTimeUtils.judgeSignTime(PB_WaType.WA_BEGIN_WORK, 0, at(23, 0, 0)));
	}

	@Test
	public void durationsRoundPartMinutesUpAndShowHours() {
		// 61 minutes gives hours and minutes. 30 seconds rounds up to a whole minute. 120 minutes
		// shows hours only, with no zero-minute part. A negative span shows 0分钟.
		assertEquals("1小时1分钟", AttendanceTimeUtils.formatDuration(61 * 60 * 1000L, RuntimeEnvironment.getApplication()));
		assertEquals("1分钟", AttendanceTimeUtils.formatDuration(30 * 1000L, RuntimeEnvironment.getApplication()));
		assertEquals("2小时", AttendanceTimeUtils.formatDuration(120 * 60 * 1000L, RuntimeEnvironment.getApplication()));
		assertEquals("0分钟", AttendanceTimeUtils.formatDuration(-5000L, RuntimeEnvironment.getApplication()));
	}

	@Test
	public void lateDurationCountsFromTheStandardMinute() {
		// The standard is 40 seconds past 9:00. The late span runs from whatever normalizeTime
		// returns for it up to 9:05:00, and five minutes is expected.
		long std = at(9, 0, 0) + 40 * 1000L;
		long sign = at(9, 5, 0);
		assertEquals("5分钟", AttendanceTimeUtils.formatDuration(sign - AttendanceTimeUtils.normalizeTime(std),
				RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aDateSettingWinsOverTheWeekdaySetting() {
		TwiceData monday = new TwiceData();
		monday.weekday = 1;
		TwiceData special = new TwiceData();
		special.date = at(0, 0, 0);
		TwiceData day = new TwiceData();
		day.date = at(10, 0, 0);
		day.weekday = 1;
		// special's date is midnight of the same day as day.date (10:00), so it wins although
		// monday also matches weekday 1.
		assertSame(special, AttendanceTimeUtils.findMatching(day, Arrays.asList(special, monday)));
		day.date = at(10, 0, 0) + 24 * 3600 * 1000L;
		// A day later the date no longer matches, so the weekday setting applies.
		assertSame(monday, AttendanceTimeUtils.findMatching(day, Arrays.asList(special, monday)));
		day.weekday = 3;
		// A date that does not match and weekday 3 match neither setting, giving null.
		assertNull(AttendanceTimeUtils.findMatching(day, Arrays.asList(special, monday)));
	}

	@Test
	public void aDayNeedsAnAttendedTimeWithAClock() {
		// An empty list is invalid, and so is a single item whose second argument is 0. A list
		// holding an item with a null time is invalid too; two timed items with 1 are valid.
		assertTrue(AttendanceTimeUtils.isInvalid(new ArrayList<RepeatTimeItem>()));
		assertTrue(AttendanceTimeUtils.isInvalid(Collections.singletonList(new RepeatTimeItem("09:00", 0))));
		assertTrue(AttendanceTimeUtils.isInvalid(Arrays.asList(new RepeatTimeItem("09:00", 1), new RepeatTimeItem(null, 1))));
		assertFalse(AttendanceTimeUtils.isInvalid(Arrays.asList(new RepeatTimeItem("09:00", 1), new RepeatTimeItem("18:00", 1))));
	}

	@Test
	public void copiesAreIndependent() {
		ArrayList<RepeatTimeItem> base = new ArrayList<RepeatTimeItem>(Collections.singletonList(new RepeatTimeItem("09:00", 1)));
		ArrayList<RepeatTimeItem> copy = AttendanceTimeUtils.copyItems(base);
		// Changing the copy's item must leave the original at 09:00, so copyItems copies the items
		// themselves, not only the list.
		copy.get(0).time = "10:00";
		assertEquals("09:00", base.get(0).time);
	}

	@Test
	public void nightIsNotWorkingTime() {
		// 04:59 and 23:00 count as non-working; 05:00 is working.
		assertTrue(AttendanceTimeUtils.isNonWorkingTime(at(4, 59, 0)));
		assertFalse(AttendanceTimeUtils.isNonWorkingTime(at(5, 0, 0)));
		assertTrue(AttendanceTimeUtils.isNonWorkingTime(at(23, 0, 0)));
	}
}
