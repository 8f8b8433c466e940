/*
 * Both ranges start from startOfDay; the end comes from moving the calendar forward one day or one
 * month and subtracting 1 ms.
 */
package com.garsadex.pocket.legwork;

import java.util.Calendar;

import com.garsadex.pocket.utils.DateUtils;

/**
 * 外勤统计的时间范围：[开始, 结束]，结束含在内（下一周期零点前 1 毫秒），按应用时区计算。
 */
public class LegworkRanges {

	/** time 所在自然日 */
	public static long[] dayRange(long time) {
		Calendar cp = startOfDay(time);
		long start = cp.getTimeInMillis();
		// Example: any time on a day gives 00:00:00.000 to 23:59:59.999 of that day.
		cp.add(Calendar.DATE, 1);
		return new long[] { start, cp.getTimeInMillis() - 1 };
	}

	/** time 所在自然月 */
	public static long[] monthRange(long time) {
		Calendar cp = startOfDay(time);
		cp.set(Calendar.DATE, 1);
		long start = cp.getTimeInMillis();
		// Calendar handles month length, so a time in February ends at the last millisecond of
		// February's final day.
		cp.add(Calendar.MONTH, 1);
		return new long[] { start, cp.getTimeInMillis() - 1 };
	}

	private static Calendar startOfDay(long time) {
		Calendar cp = Calendar.getInstance();
		// The time zone is set before the time, so the fields cleared below are those of the
		// application zone.
		cp.setTimeZone(DateUtils.getTimeZone());
		cp.setTimeInMillis(time);
		cp.set(Calendar.HOUR_OF_DAY, 0);
		cp.set(Calendar.MINUTE, 0);
		cp.set(Calendar.SECOND, 0);
		cp.set(Calendar.MILLISECOND, 0);
		return cp;
	}
}
