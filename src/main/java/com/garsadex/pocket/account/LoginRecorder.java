/*
 * Saves the most recent login account and pid as strings in the application preferences. Each
 * value has its own fixed key, and a new call overwrites the previous value.
 */
package com.garsadex.pocket.account;

import com.garsadex.pocket.MoaApplication;

/**
 * 记下最近一次登录的帐号和用户 id。
 */
public class LoginRecorder {

	private static final String KEY_ACCOUNT = "last_login_account";
	private static final String KEY_PID = "last_login_pid";

	public static void record(String account) {
		MoaApplication.getInstance().getPreferences().saveString(KEY_ACCOUNT, account);
	}

	public static void recordPid(String pid) {
		MoaApplication.getInstance().getPreferences().saveString(KEY_PID, pid);
	}
}
