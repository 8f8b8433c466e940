/*
 * Static helpers over the shared preference store: server time derived from a saved offset, and
 * the login ticket with its pid, did and domain. The offset and the ticket are cached in static
 * fields after the first read. To change them, use syncServerClock, saveLogin or clearLogin rather
 * than editing the preferences directly.
 */
package com.garsadex.pocket;

import android.text.TextUtils;
import android.util.Base64;

import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

/**
 * 服务器时钟与登录票据：本地时间加上与服务器的时间差即为服务器时间；票据在认证成功后保存，重启后用于校验登录
 */
public class ServerClock {

	/** 本地时间与服务器时间的差值，由服务器时间同步写入偏好存储 */
	private static final String KEY_TIME_OFFSET = "server_time_tick_range";
	private static final String KEY_TICKET = "login_ticket";
	private static final String KEY_PID = "login_pid";
	private static final String KEY_DID = "login_did";
	private static final String KEY_DOMAIN_NAME = "login_domain_name";

	private static Long timeOffset;
	private static volatile byte[] ticket;

	private static SharePreferenceUtil prefs() {
		return MoaApplication.getInstance().getPreferences();
	}

	/** 当前服务器时间（毫秒） */
	public static long getServerTime() {
		// Example: local time 1,000,000 and offset -2,000 give server time 998,000.
		return System.currentTimeMillis() + getTimeOffset();
	}

	/** 服务器时间减去本地时间（毫秒） */
	public static long getTimeOffset() {
		// First use loads the offset from preferences; later calls reuse it until syncServerClock
		// runs again.
		if (timeOffset == null) {
			syncServerClock();
		}
		return timeOffset;
	}

	/** 重新读取已同步的时间差 */
	public static void syncServerClock() {
		timeOffset = prefs().getLong(KEY_TIME_OFFSET);
	}

	/** 登录票据，未登录时为null */
	public static byte[] getTicket() {
		if (ticket == null) {
			String saved = prefs().getString(KEY_TICKET);
			// A missing or empty saved ticket leaves the field null, so the next call reads
			// preferences again.
			if (!TextUtils.isEmpty(saved)) {
				ticket = Base64.decode(saved, Base64.NO_WRAP);
			}
		}
		return ticket;
	}

	/** 认证或校验成功后保存票据、pid、did和公司域名 */
	public static void saveLogin(byte[] newTicket, long pid, long did, String domainName) {
		SharePreferenceUtil sp = prefs();
		// pid and did first: whoever sees the new ticket (the relogin on a reconnect) sees whose it is
		sp.saveLong(KEY_PID, pid);
		sp.saveLong(KEY_DID, did);
		if (domainName != null) {
			sp.saveString(KEY_DOMAIN_NAME, domainName);
		}
		sp.saveString(KEY_TICKET, newTicket == null ? null : Base64.encodeToString(newTicket, Base64.NO_WRAP));
		ticket = newTicket;
	}

	/** 注销或票据失效时清除登录信息 */
	public static void clearLogin() {
		SharePreferenceUtil sp = prefs();
		// the saved ticket goes before the one in memory, which getTicket() would read back from it
		sp.remove(KEY_TICKET);
		ticket = null;
		// The domain name is not removed, so it survives logout.
		sp.remove(KEY_PID);
		sp.remove(KEY_DID);
	}

	/** 登录时输入的公司域名 */
	public static String getDomainName() {
		return prefs().getString(KEY_DOMAIN_NAME);
	}

	/** 公司名称 */
	public static String getCompanyName() {
		return prefs().getString("company");
	}

	/** 公司开通时间 */
	public static long getStartTime() {
		return prefs().getLong("domain_active_time");
	}

	/** 按用户区分的配置键后缀 */
	public static String getConfigSuffix() {
		// Example: pid 42 gives "_42"; with no login the pid is 0, giving "_0".
		return "_" + MoaApplication.getInstance().getCurrentUserId();
	}
}
