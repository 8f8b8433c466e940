/*
 * Builds Calendar values from the server clock rather than the device clock, each counted a number
 * of days ahead; getDayEnd builds on getDayStart, which builds on getCalendarAfterDays.
 */
package com.garsadex.pocket.utils;

import com.garsadex.pocket.ServerClock;

import java.util.Calendar;

/**
 * 以服务器当前时间为准、往后若干天的日历。
 */
public class CalendarUtils {

	/**
	 * 当前时间往后 days 天。
	 */
	public static Calendar getCalendarAfterDays(int days) {
		Calendar c = DateUtils.toCalendar(ServerClock.getServerTime());
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	/**
	 * 往后 days 天那天的 00:00:00.000。
	 */
	public static Calendar getDayStart(int days) {
		Calendar c = getCalendarAfterDays(days);
		DateUtils.toStartOfDay(c);
		return c;
	}

	/**
	 * 往后 days 天那天的 23:59:59.999。
	 */
	public static Calendar getDayEnd(int days) {
		// With days 0 this is tomorrow's 00:00:00.000, so stepping back one millisecond gives
		// today's 23:59:59.999.
		Calendar c = getDayStart(days + 1);
		c.add(Calendar.MILLISECOND, -1);
		return c;
	}
}
