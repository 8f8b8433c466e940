/*
 * Static helpers that turn attendance data into the values screens and requests use. They map
 * outside-work type names to protocol enums, floor millisecond times to the minute and write
 * durations as hour and minute text. They also judge a sign time as on time, late or early, and
 * turn list-type numbers into statistics query keys. For per-day punch settings they check
 * validity and find the matching entry. judgeSignTime compares through normalizeTime, so seconds
 * never count toward lateness; nothing is stored between calls, and the working-hour check reads
 * the server clock.
 */
package com.garsadex.pocket.workattendance.util;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaStatOrderType;
import com.garsadex.pocket.protobuf.PB_WaStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.RepeatTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.SignParams;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 考勤的时间规则与换算
 */
public class AttendanceTimeUtils {

	/**
	 * One minute in milliseconds, the unit used by normalizeTime and formatDuration.
	 */
	private static final long MINUTE = 60 * 1000L;

	/** 早于这个钟点或晚于 NIGHT_HOUR 的时间不是工作时间 */
	static final int MORNING_HOUR = 5;
	/**
	 * Together these make 23:00 through 04:59 non-working: hour 4 is below 5, and hour 23 reaches
	 * 23.
	 */
	static final int NIGHT_HOUR = 23;

	/**
	 * OutsideType 的名字（intent 中的 out_side）转回类型；空或不认识时为 null
	 */
	public static OutsideType parseOutsideType(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		try {
			// valueOf throws IllegalArgumentException for a name that is not a constant, and that
			// is turned into null here.
			return OutsideType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static PB_WaOutType toWaOutType(OutsideType type) {
		// A null type and any type besides the two listed below both map to WA_OUT_OTHER.
		if (type == null) {
			return PB_WaOutType.WA_OUT_OTHER;
		}
		switch (type) {
			case FIELD_PERSONNEL:
				return PB_WaOutType.WA_OUT_FIELD_PERSONNEL;
			case BUSINESS_TRAVEL:
				return PB_WaOutType.WA_OUT_BUSINESS_TRAVEL;
			default:
				return PB_WaOutType.WA_OUT_OTHER;
		}
	}

	/**
	 * 去掉秒与毫秒，只留到分钟
	 */
	public static long normalizeTime(long millis) {
		// For example 90,500 ms has a remainder of 30,500 and becomes 60,000.
		return millis - millis % MINUTE;
	}

	/**
	 * 时长（毫秒）写成“X小时Y分钟”；不足一分钟的部分算一分钟，负数按 0
	 */
	public static String formatDuration(long millis, Context context) {
		if (millis < 0) {
			millis = 0;
		}
		// Rounds up to whole minutes: 3,601,000 ms is 60 minutes plus 1,000 ms, so it counts as 61
		// minutes and shows as 1 hour and 1 minute.
		long minutes = millis / MINUTE + (millis % MINUTE > 0 ? 1 : 0);
		long hours = minutes / 60;
		minutes = minutes % 60;
		StringBuilder sb = new StringBuilder();
		if (hours > 0) {
			sb.append(context.getString(R.string.wa_duration_hour, hours));
		}
		// The minute part is skipped only when there are whole hours and no leftover minutes, e.g.
		// 7,200,000 ms gives only the hour text; zero gives a zero-minute text, not an empty
		// string.
		if (minutes > 0 || hours == 0) {
			sb.append(context.getString(R.string.wa_duration_minute, minutes));
		}
		return sb.toString();
	}

	/**
	 * 签到时间相对应签到时间的结果：上班晚于应到时间（按分钟）为迟到，下班早于应走时间为早退，其余准时
	 */
	public static PB_WaSignTimeType judgeSignTime(PB_WaType type, long stdTime, long signTime) {
		// No standard time (zero or negative) counts as on time whether starting or ending work.
		if (stdTime <= 0) {
			return PB_WaSignTimeType.WA_TIME_ON;
		}
		// Only WA_END_WORK is judged for leaving early; every other type is judged as a
		// start-of-work sign.
		if (type == PB_WaType.WA_END_WORK) {
			return normalizeTime(signTime) < normalizeTime(stdTime) ? PB_WaSignTimeType.WA_TIME_EARLY
					: PB_WaSignTimeType.WA_TIME_ON;
		}
		// Both sides are floored to the minute, so with a standard of 09:00 a sign at 09:00:59 is
		// on time and one at 09:01:00 is late.
		return normalizeTime(signTime) > normalizeTime(stdTime) ? PB_WaSignTimeType.WA_TIME_LATE
				: PB_WaSignTimeType.WA_TIME_ON;
	}

	/**
	 * 第几个考勤时段的名称：0 上午，其他下午
	 */
	public static String getSignLabel(int signIndex) {
		// Reads the string through the application instance, so the caller needs no Context.
		return MoaApplication.getInstance().getString(signIndex == 0 ? R.string.morning : R.string.afternoon);
	}

	/**
	 * 统计列表的查询参数：0-3 为上班（准时、迟到、外勤、未签到），4-7 为下班（准时、早退、外勤、未签到），
	 * 9、10 为上班、下班未用绑定手机
	 */
	public static SignParams getSignParams(int listType) {
		SignParams params = new SignParams();
		// Types 4 through 8, 10 and any value outside 0-3 and 9 fall to end of work.
		params.waType = listType < 4 || listType == 9 ? PB_WaType.WA_BEGIN_WORK : PB_WaType.WA_END_WORK;
		params.statSignKey = new PB_WaStatSignKey();
		// The query starts from the beginning: count 0, order id 0, clockwise order.
		params.statSignKey.count = 0;
		params.statSignKey.order_id = 0L;
		params.statSignKey.order_type = PB_WaStatOrderType.WA_CLOCK_WISE;
		// 准时（0、4）、迟到（1）、早退（5）各是一张列表
		if (listType == 0 || listType == 4) {
			params.statSignKey.time_type = PB_WaSignTimeType.WA_TIME_ON;
		} else if (listType == 1) {
			params.statSignKey.time_type = PB_WaSignTimeType.WA_TIME_LATE;
		} else if (listType == 5) {
			params.statSignKey.time_type = PB_WaSignTimeType.WA_TIME_EARLY;
		}
		// Types 2, 3, 6, 7, 9 and 10 leave time_type as the new key holds it; only the branches
		// above set it. For example 5 gives end of work with WA_TIME_EARLY, and 9 gives start of
		// work with no time type.
		return params;
	}

	public static String getDepartmentText(Contact contact) {
		if (contact == null || TextUtils.isEmpty(contact.department)) {
			return "";
		}
		return contact.department;
	}

	/**
	 * 部门与职位
	 */
	public static String getContactLabel(Contact contact) {
		if (contact == null) {
			return "";
		}
		String dept = getDepartmentText(contact);
		if (TextUtils.isEmpty(contact.post)) {
			return dept;
		}
		// With both present they are joined by one space, e.g. department "Sales" and post
		// "Manager" give "Sales Manager"; with only one, that one is returned alone.
		return TextUtils.isEmpty(dept) ? contact.post : dept + " " + contact.post;
	}

	public static RepeatTimeItem getItemAt(List<RepeatTimeItem> items, int position) {
		// A null list or an index outside 0..size-1 gives null instead of throwing.
		if (items == null || position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	public static ArrayList<RepeatTimeItem> copyItems(List<RepeatTimeItem> items) {
		ArrayList<RepeatTimeItem> copy = new ArrayList<RepeatTimeItem>();
		if (items != null) {
			for (RepeatTimeItem item : items) {
				// Each copy is a new object with the same time, state and change flag, so edits to
				// the copies leave the source items unchanged; a null source list gives an empty
				// copy.
				RepeatTimeItem c = new RepeatTimeItem(item.time, item.attendState);
				c.changeFlag = item.changeFlag;
				copy.add(c);
			}
		}
		return copy;
	}

	/**
	 * 一天的打卡时间不可用：没有时间，或没有一个需要打卡，或需要打卡的没填时间
	 */
	public static boolean isInvalid(List<RepeatTimeItem> items) {
		if (items == null || items.isEmpty()) {
			return true;
		}
		boolean anyAttend = false;
		for (RepeatTimeItem item : items) {
			// Items that need no punch (attendState other than 1) are not checked for a time.
			if (item.attendState == 1) {
				if (TextUtils.isEmpty(item.time)) {
					return true;
				}
				anyAttend = true;
			}
		}
		// For example [09:00 needed, empty not needed] is valid, [empty needed] is invalid at
		// once, and [09:00 not needed] is invalid because nothing needs a punch.
		return !anyAttend;
	}

	/**
	 * 列表中与这一天对应的设置：指定了日期的按同一天，否则按星期
	 */
	public static TwiceData findMatching(TwiceData day, List<TwiceData> list) {
		if (day == null || list == null) {
			return null;
		}
		// The first match in list order wins, so an earlier weekly entry for the same weekday is
		// returned before a later dated entry.
		for (TwiceData item : list) {
			if (item == null) {
				continue;
			}
			// A dated entry matches only a day that also carries a date on the same calendar day;
			// it is never matched by weekday.
			if (item.date != 0) {
				if (day.date != 0 && isSameDay(item.date, day.date)) {
					return item;
				}
			} else if (item.weekday == day.weekday) {
				// An entry with date 0 is a weekly setting and matches by weekday alone, whether
				// or not the day has a date.
				return item;
			}
		}
		return null;
	}

	static boolean isSameDay(long a, long b) {
		// Both times are reduced to their day by DateUtils before they are compared.
		return DateUtils.isSameDay(DateUtils.getDay(a), DateUtils.getDay(b));
	}

	/**
	 * 按服务器时间，现在是否在工作时间之外（夜里）
	 */
	public static boolean isNonWorkingTime() {
		// Uses server time, not the device clock.
		return isNonWorkingTime(ServerClock.getServerTime());
	}

	static boolean isNonWorkingTime(long millis) {
		int hour = DateUtils.toCalendar(millis).get(Calendar.HOUR_OF_DAY);
		return hour < MORNING_HOUR || hour >= NIGHT_HOUR;
	}
}
