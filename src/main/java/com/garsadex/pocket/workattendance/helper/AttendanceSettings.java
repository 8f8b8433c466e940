/*
 * Reads local attendance settings: whether automatic sign-in is on, and the group the current user
 * belongs to, stored in preferences.
 */
package com.garsadex.pocket.workattendance.helper;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 考勤的本地设置：自动签到是否开启与当前用户所在的考勤组
 */
public class AttendanceSettings {

	/** 当前用户所在考勤组的服务器 id，同步考勤规则时写入，0 表示不在任何考勤组 */
	public static final String KEY_ATTEND_SERVER_ID = "wa_attend_server_id";

	/**
	 * 用户是否开了印象签到：自己名片上的状态（印象签到页），或签到提醒页存下的服务器设置
	 */
	public static boolean isAutoSignInEnabled() {
		Contact me = MoaApplication.getInstance().getCurrentContact();
		// && binds tighter than ||, so either check alone enables it; for example, with no current
		// contact but the preference set, the result is true.
		return me != null && me.autoAttendanceStatus == 1 || AutoSignPreferences.isAutoSignEnabled();
	}

	/**
	 * 当前用户是否已加入考勤组
	 */
	public static boolean isAttendanceLinked() {
		// Only a positive id counts as linked; 0 or a negative id does not.
		return getAttendServerId() > 0L;
	}

	public static long getAttendServerId() {
		return MoaApplication.getInstance().getPreferences().getLong(KEY_ATTEND_SERVER_ID);
	}

	public static void setAttendServerId(long serverId) {
		MoaApplication.getInstance().getPreferences().saveLong(KEY_ATTEND_SERVER_ID, serverId);
	}
}
