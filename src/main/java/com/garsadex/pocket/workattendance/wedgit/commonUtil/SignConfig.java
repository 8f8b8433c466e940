/*
 * A snapshot of whether sign-in is enabled; each getInstance call builds a new object read from
 * AttendanceSettings.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import com.garsadex.pocket.workattendance.helper.AttendanceSettings;

/**
 * 签到打卡的当前配置
 */
public class SignConfig {

	/** 是否启用了签到打卡（已加入考勤组） */
	public boolean signEnabled;

	public static SignConfig getInstance() {
		SignConfig config = new SignConfig();
		config.signEnabled = AttendanceSettings.isAttendanceLinked();
		return config;
	}
}
