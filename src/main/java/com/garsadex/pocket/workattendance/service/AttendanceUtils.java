/*
 * Stores the current group's punch pattern as an int in app preferences and reads it back; loadDay
 * writes it from each day reply.
 */
package com.garsadex.pocket.workattendance.service;

import com.garsadex.pocket.MoaApplication;

/**
 * 我所在考勤组的打卡方式
 */
public class AttendanceUtils {

	/** 0 一天一次上下班，1 一天两次（上午、下午） */
	public static final String KEY_DAY_TYPE = "wa_day_type";

	public static int getDayType() {
		return MoaApplication.getInstance().getPreferences().getInt(KEY_DAY_TYPE);
	}

	/**
	 * 由当天的打卡时间点数记下打卡方式：4 个及以上为一天两次
	 */
	public static void saveDayType(int timePoints) {
		// Example: 2 time points store 0, and 4 or 6 store 1.
		MoaApplication.getInstance().getPreferences().saveInt(KEY_DAY_TYPE, timePoints >= 4 ? 1 : 0);
	}
}
