/*
 * Stores the server's automatic sign-in switch as a local boolean preference under KEY.
 */
package com.garsadex.pocket.workattendance.helper;

import com.garsadex.pocket.MoaApplication;

/**
 * 服务器上的自动签到（印象签到）设置在本地的副本
 */
public class AutoSignPreferences {

	/**
	 * Preference key read and written by the two methods.
	 */
	static final String KEY = "wa_auto_sign_setting";

	public static boolean isAutoSignEnabled() {
		return MoaApplication.getInstance().getPreferences().getBoolean(KEY);
	}

	public static void setAutoSignEnabled(boolean enabled) {
		MoaApplication.getInstance().getPreferences().saveBoolean(KEY, enabled);
	}
}
