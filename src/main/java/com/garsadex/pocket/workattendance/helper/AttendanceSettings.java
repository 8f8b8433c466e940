package com.garsadex.pocket.workattendance.helper;

import com.garsadex.pocket.MoaApplication;

/**
 * 考勤的本地设置：自动签到开关与当前用户所在的考勤组
 */
public class AttendanceSettings {

	/** 自动签到开关，AutoSignInController 启停服务时写入 */
	public static final String KEY_AUTO_SIGN_IN = "is_open_auto_sign_in";
	/** 当前用户所在考勤组的服务器 id，同步考勤规则时写入，0 表示不在任何考勤组 */
	public static final String KEY_ATTEND_SERVER_ID = "wa_attend_server_id";

	public static boolean isAutoSignInEnabled() {
		return MoaApplication.getInstance().getPreferences().getBoolean(KEY_AUTO_SIGN_IN);
	}

	/**
	 * 当前用户是否已加入考勤组
	 */
	public static boolean isAttendanceLinked() {
		return getAttendServerId() > 0L;
	}

	public static long getAttendServerId() {
		return MoaApplication.getInstance().getPreferences().getLong(KEY_ATTEND_SERVER_ID);
	}

	public static void setAttendServerId(long serverId) {
		MoaApplication.getInstance().getPreferences().saveLong(KEY_ATTEND_SERVER_ID, serverId);
	}
}
