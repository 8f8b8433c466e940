/*
 * Decides when locally cached data must be reloaded, using times kept in shared preferences. A
 * reload is due when the expiry mark is not older than the last refresh, or when more time has
 * passed than the interval for the current network; both intervals are instance fields that
 * callers set.
 */
package com.garsadex.pocket.datarefresh.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

/**
 * 本地缓存数据何时需要从服务器刷新：setRefreshTime 记下最近一次刷新的时间，refresh 把现有缓存标记为过期；
 * needRefresh 按 WLAN / 非 WLAN 下各自的间隔判断。
 */
public class DataRefreshHelper {

	private static final String KEY_REFRESH_TIME = "data_refresh_time";
	private static final String KEY_EXPIRE_TIME = "data_expire_time";
	private static final String KEY_DYNAMIC_EXPIRE_TIME = "dynamic_list_expire_time";
	/**
	 * Used as a prefix: group 42 gets the key notes_expire_time_42.
	 */
	private static final String KEY_NOTES_EXPIRE_TIME = "notes_expire_time_";

	/** WLAN 下两次刷新的最短间隔（毫秒） */
	public long wifiInterval;
	/** 非 WLAN 下两次刷新的最短间隔（毫秒） */
	public long noWifiInterval;

	private static SharePreferenceUtil prefs() {
		return MoaApplication.getInstance().getPreferences();
	}

	public static void setRefreshTime(long time) {
		prefs().saveLong(KEY_REFRESH_TIME, time);
	}

	public static long getLastUpdateTime() {
		return prefs().getLong(KEY_REFRESH_TIME);
	}

	/**
	 * 早于这个时间同步的数据已经过期。
	 */
	public static long getExpireTime() {
		return prefs().getLong(KEY_EXPIRE_TIME);
	}

	/**
	 * 把现有的缓存数据标记为过期，下次读取时从服务器刷新。
	 */
	public void refresh() {
		prefs().saveLong(KEY_EXPIRE_TIME, System.currentTimeMillis());
	}

	/**
	 * 把动态列表的缓存标记为过期。
	 */
	public void notifyDynamicListChanged() {
		prefs().saveLong(KEY_DYNAMIC_EXPIRE_TIME, System.currentTimeMillis());
	}

	/**
	 * 把某个群的公告缓存标记为过期。
	 */
	public void refreshNotes(long groupId) {
		prefs().saveLong(KEY_NOTES_EXPIRE_TIME + groupId, System.currentTimeMillis());
	}

	/**
	 * 缓存在最近一次刷新后被标记过期，或距最近一次刷新已超过当前网络下的间隔。
	 */
	public boolean needRefresh() {
		long last = getLastUpdateTime();
		// Equal times also count, so marking expired in the same millisecond as a refresh still
		// forces a reload.
		if (getExpireTime() >= last) {
			return true;
		}
		// An interval left at 0 means any elapsed millisecond triggers a refresh.
		return isExpired(isWifi() ? wifiInterval : noWifiInterval);
	}

	/**
	 * 距最近一次刷新已超过 maxAge 毫秒。
	 */
	public boolean isExpired(long maxAge) {
		// Example: last refresh at 1000, now 7000, maxAge 5000 gives 6000 > 5000, so expired.
		return System.currentTimeMillis() - getLastUpdateTime() > maxAge;
	}

	private static boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) MoaApplication.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No connection, or a connected non-WLAN type, selects the non-WLAN interval.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
