/*
 * Formats and parses dates with SimpleDateFormat, using the default time zone and locale. It also
 * works out calendar relations such as same day, day difference and week labels. Most formatting
 * goes through format(long, String, TimeZone), which builds a new formatter on each call. Day
 * comparisons convert with toCalendar and reduce to midnight with getDayStartMillis, which works
 * on a copy. The list and schedule helpers test for today, yesterday or this year against
 * System.currentTimeMillis before choosing a pattern.
 */
package com.garsadex.pocket.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期时间的格式化、解析与日历计算（都按 getTimeZone() 的时区）。
 */
public class DateUtils {

	/**
	 * DATE_PATTERN, PATTERN_DATE and DATE_FORMAT hold the same pattern under three names.
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd";
	public static final String PATTERN_DATE = DATE_PATTERN;
	public static final String DATE_FORMAT = DATE_PATTERN;
	public static final String TIME_PATTERN = "HH:mm";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";
	public static final String FULL_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String LOG_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String FILE_NAME_PATTERN = "yyyyMMdd_HHmmss";
	public static final String CRASH_FILE_TIME_PATTERN = "yyyy-MM-dd-HH-mm-ss";

	/**
	 * This is a fixed 24 hours. A day with a DST change has a different real length, which is why
	 * daysBetween rounds its result.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Indexed by getWeekday, so index 0 is Sunday.
	 */
	private static final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	public static TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static Calendar getCalendar() {
		return Calendar.getInstance(getTimeZone(), getLocale());
	}

	public static Calendar toCalendar(long millis) {
		Calendar c = getCalendar();
		c.setTimeInMillis(millis);
		return c;
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * 服务器给出的日期换成毫秒：以秒计的换算，已是毫秒的原样返回。
	 */
	public static long toMillis(long time) {
		// Values below the threshold are treated as seconds and multiplied by 1000: 1,500,000,000
		// becomes 1,500,000,000,000. Values already at millisecond scale are returned unchanged.
		return time < 100000000000L ? time * 1000L : time;
	}

	/**
	 * “yyyy-MM-dd HH:mm:ss”等日期时间文字换成毫秒，格式见 parse。
	 */
	public static long toMillis(String text) throws ParseException {
		return parse(text);
	}

	public static String format(long millis, String pattern) {
		return format(millis, pattern, getTimeZone());
	}

	public static String format(long millis, String pattern, TimeZone timeZone) {
		// A new formatter on each call means no SimpleDateFormat instance is shared between calls
		// or threads.
		SimpleDateFormat f = new SimpleDateFormat(pattern, getLocale());
		// A null time zone falls back to the default zone.
		f.setTimeZone(timeZone == null ? getTimeZone() : timeZone);
		return f.format(new Date(millis));
	}

	public static String format(long millis, String pattern, Locale locale) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
		f.setTimeZone(getTimeZone());
		return f.format(new Date(millis));
	}

	public static String format(Date date) {
		return format(date.getTime(), DATE_PATTERN);
	}

	/** yyyy-MM-dd */
	public static String formatDate(long millis) {
		return format(millis, DATE_PATTERN);
	}

	public static String formatToday() {
		return formatDate(System.currentTimeMillis());
	}

	/** yyyy-MM-dd HH:mm */
	public static String formatDateTime(long millis) {
		return format(millis, DATE_TIME_FORMAT);
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String formatTime(long millis) {
		return format(millis, FULL_TIME_PATTERN);
	}

	/** HH:mm */
	public static String formatClockTime(long millis) {
		return format(millis, TIME_PATTERN);
	}

	public static String formatMonth(long millis) {
		return format(millis, "yyyy年M月");
	}

	public static String formatWeek(long millis) {
		Calendar c = toCalendar(millis);
		int year = c.get(Calendar.YEAR);
		int week = c.get(Calendar.WEEK_OF_YEAR);
		// WEEK_OF_YEAR belongs to the week-based year. Late December can be week 1 of the next
		// year, and early January can be week 52 or 53 of the previous one, so the year is moved
		// to match the week number.
		if (c.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
			year++;
		} else if (c.get(Calendar.MONTH) == Calendar.JANUARY && week > 50) {
			year--;
		}
		return year + "年第" + week + "周";
	}

	public static String formatDayLabel(Calendar calendar) {
		return format(calendar.getTimeInMillis(), "M/d");
	}

	public static String formatDailyDate(long millis) {
		// getWeekday gives 0 to 6, which picks the weekday name from WEEKDAYS.
		return format(millis, "M月d日") + " " + WEEKDAYS[getWeekday(toCalendar(millis))];
	}

	public static String formatWeeklyDate(long millis) {
		return format(millis, "M月") + getWeekInfo(millis);
	}

	public static String formatMonthlyDate(long millis) {
		return format(millis, "yyyy年M月");
	}

	/**
	 * 统计的日期：按月统计时是“yyyy年M月”，否则是“yyyy年M月d日”。
	 */
	public static String formatStatisticsDate(long millis, boolean monthly) {
		return format(millis, monthly ? "yyyy年M月" : "yyyy年M月d日");
	}

	/**
	 * 一段时间的标题：1 日、2 周、3 月。
	 */
	public static String formatPeriod(long millis, int type) {
		switch (type) {
		case 1:
			return format(millis, "yyyy年M月d日");
		case 2:
			return formatWeek(millis);
		default:
			// Any type other than 1 or 2 gives the month title.
			return format(millis, "yyyy年M月");
		}
	}

	/**
	 * 间隔（分钟）的文字。
	 */
	public static String formatInterval(long minutes) {
		// Uses the largest unit that divides evenly: 2880 gives "2天", 120 gives "2小时", 90 gives
		// "90分钟", and 0 gives "0分钟".
		if (minutes >= 24 * 60 && minutes % (24 * 60) == 0) {
			return minutes / (24 * 60) + "天";
		}
		if (minutes >= 60 && minutes % 60 == 0) {
			return minutes / 60 + "小时";
		}
		return minutes + "分钟";
	}

	/**
	 * 当月第几周，如“第2周”。
	 */
	public static String getWeekInfo(long millis) {
		return "第" + toCalendar(millis).get(Calendar.WEEK_OF_MONTH) + "周";
	}

	/**
	 * 列表里显示的时间：今天只显示时分，昨天显示“昨天”，今年显示月日，更早显示年月日；brief 为 false 时附带时分。
	 */
	public static String formatTime(long millis, boolean brief) {
		long now = System.currentTimeMillis();
		String clock = format(millis, TIME_PATTERN);
		if (isSameDay(toCalendar(millis), toCalendar(now))) {
			return clock;
		}
		// Yesterday is the calendar day that contains now minus 24 hours.
		if (isSameDay(toCalendar(millis), toCalendar(now - DAY_MILLIS))) {
			return brief ? "昨天" : "昨天 " + clock;
		}
		if (isThisYear(millis)) {
			return brief ? format(millis, "M月d日") : format(millis, "M月d日 ") + clock;
		}
		return brief ? format(millis, DATE_PATTERN) : format(millis, DATE_PATTERN + " ") + clock;
	}

	/**
	 * 按距 now 的远近选格式：同一年用 sameYearPattern，否则用 otherPattern；todayPattern 不为空时今天的时间用它。
	 */
	public static String formatRelativeTime(long millis, String sameYearPattern, String otherPattern, String todayPattern,
			long now) {
		Calendar t = toCalendar(millis);
		Calendar n = toCalendar(now);
		// A null todayPattern skips the today case, so times from today fall through to
		// sameYearPattern.
		if (todayPattern != null && isSameDay(t, n)) {
			return format(millis, todayPattern);
		}
		if (t.get(Calendar.YEAR) == n.get(Calendar.YEAR)) {
			return format(millis, sameYearPattern);
		}
		return format(millis, otherPattern);
	}

	public static String formatSalesOppTime(long millis) {
		return formatRelativeTime(millis, "M月d日 HH:mm", "yyyy年M月d日 HH:mm", TIME_PATTERN, System.currentTimeMillis());
	}

	public static String formatCustomerTime(long millis) {
		return formatRelativeTime(millis, "MM-dd HH:mm", "yyyy-MM-dd HH:mm", null, System.currentTimeMillis());
	}

	/**
	 * 日程时间写进 builder（今天为“今天 HH:mm”），返回是否是今天。
	 */
	public static boolean formatScheduleTime(long millis, StringBuilder builder) {
		boolean today = isSameDay(toCalendar(millis), toCalendar(System.currentTimeMillis()));
		if (today) {
			// Appends to whatever the builder already holds; it does not clear it.
			builder.append("今天 ").append(format(millis, TIME_PATTERN));
		} else {
			builder.append(format(millis, isThisYear(millis) ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm"));
		}
		return today;
	}

	/**
	 * 日程时间：今天只用时分格式，其它日子用“月日格式 + 时分格式”。
	 */
	public static String formatScheduleTime(long millis, String monthDayPattern, String hourMinutePattern) {
		if (isSameDay(toCalendar(millis), toCalendar(System.currentTimeMillis()))) {
			return format(millis, hourMinutePattern);
		}
		return format(millis, monthDayPattern) + " " + format(millis, hourMinutePattern);
	}

	/**
	 * 解析日期时间文字，支持“yyyy-MM-dd HH:mm:ss”“yyyy-MM-dd HH:mm”“yyyy-MM-dd”。
	 */
	public static long parse(String text) throws ParseException {
		ParseException last = null;
		// The longest pattern is tried first because DateFormat.parse(String) accepts a matching
		// prefix and ignores trailing text. Trying yyyy-MM-dd first would accept a full date-time
		// and drop its time. A date-only string fails the first two patterns and matches the
		// third.
		for (String pattern : new String[] { FULL_TIME_PATTERN, DATE_TIME_FORMAT, DATE_PATTERN }) {
			try {
				return parse(text, pattern, getTimeZone());
			} catch (ParseException e) {
				last = e;
			}
		}
		// When all three patterns fail, the exception from the yyyy-MM-dd attempt is thrown.
		throw last;
	}

	public static long parse(String text, String pattern, TimeZone timeZone) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat(pattern, getLocale());
		f.setTimeZone(timeZone);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		f.setLenient(false);
		// Null text raises ParseException rather than NullPointerException, so parse(String) moves
		// on to the next pattern and finally throws that exception.
		if (text == null) {
			throw new ParseException("null", 0);
		}
		return f.parse(text).getTime();
	}

	/**
	 * 比较两个“HH:mm”时间，返回负数、0 或正数。
	 */
	public static int compareTime(String time1, String time2) {
		// Both times become minutes since midnight: "9:05" against "10:00" gives 545 - 600 = -55.
		// Text without a colon throws.
		return minutesOf(time1) - minutesOf(time2);
	}

	private static int minutesOf(String time) {
		String[] parts = time.trim().split(":");
		return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
	}

	/**
	 * 按天比较两个时间：前者所在的日子早于、等于、晚于后者时分别返回 -1、0、1。
	 */
	public static int compare(long millis1, long millis2) {
		// Both times are reduced to midnight, so two times on the same day compare as 0 whatever
		// their hours.
		long d1 = getDayStartMillis(toCalendar(millis1));
		long d2 = getDayStartMillis(toCalendar(millis2));
		return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);
	}

	public static boolean isThisYear(long millis) {
		return toCalendar(millis).get(Calendar.YEAR) == toCalendar(System.currentTimeMillis()).get(Calendar.YEAR);
	}

	public static boolean isSameDay(Calendar c1, Calendar c2) {
		// Each calendar's fields are read in that calendar's own time zone.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * 两个日历之间相差的天数（c2 晚于 c1 时为正）。
	 */
	public static int daysBetween(Calendar c1, Calendar c2) {
		long d1 = getDayStartMillis(c1);
		long d2 = getDayStartMillis(c2);
		Calendar a = toCalendar(d1);
		Calendar b = toCalendar(d2);
		// 加上时区偏移，跨夏令时也按整天计
		long diff = (d2 + b.get(Calendar.DST_OFFSET)) - (d1 + a.get(Calendar.DST_OFFSET));
		// Rounding turns the offset-adjusted difference into whole days; for example, 23 hours is
		// about 0.96 days and rounds to 1.
		return (int) Math.round(diff / (double) DAY_MILLIS);
	}

	/**
	 * 星期几：0 为星期日，1 为星期一 … 6 为星期六。
	 */
	public static int getWeekday(Calendar calendar) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the 0 to 6
		// range used to index WEEKDAYS.
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * 某年某月（月从 0 开始）是否有这一天。
	 */
	public static boolean isValidDate(int day, int month, int year) {
		if (day < 1 || month < 0 || month > 11) {
			return false;
		}
		Calendar c = getCalendar();
		// clear removes the current date and time, so only year and month decide the month length.
		// For example, month 1 of 2024 has 29 days, so day 30 is rejected.
		c.clear();
		c.set(year, month, 1);
		return day <= c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static void clearFields(Calendar calendar, int[] fields) {
		for (int field : fields) {
			// Each listed field is set to 0 on the given calendar, which is changed in place.
			calendar.set(field, 0);
		}
	}

	public static void toStartOfDay(Calendar calendar) {
		// Changes the calendar in place; getDay and getDayStartMillis pass in a calendar they
		// created themselves.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * 时间所在那天的日历。
	 */
	public static Calendar getDay(long millis) {
		Calendar c = toCalendar(millis);
		toStartOfDay(c);
		return c;
	}

	public static long getDayStartMillis(Calendar day) {
		// The clone keeps the caller's calendar unchanged.
		Calendar c = (Calendar) day.clone();
		toStartOfDay(c);
		return c.getTimeInMillis();
	}

	/**
	 * 年月日（月从 0 开始），用来只按日期比较先后。
	 */
	public static class YearMonthDay implements Comparable<YearMonthDay> {
		public int year;
		public int month;
		public int day;

		public YearMonthDay(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}

		@Override
		public int compareTo(YearMonthDay o) {
			// Fields are compared from most to least significant, so the order matches calendar
			// order as long as both sides count months from the same base.
			if (year != o.year) {
				return year < o.year ? -1 : 1;
			}
			if (month != o.month) {
				return month < o.month ? -1 : 1;
			}
			return day < o.day ? -1 : (day == o.day ? 0 : 1);
		}

		public boolean isBefore(YearMonthDay o) {
			return compareTo(o) < 0;
		}

		public boolean isAfter(YearMonthDay o) {
			return compareTo(o) > 0;
		}
	}
}
