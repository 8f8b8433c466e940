/*
 * Stores the server time minus the local clock as an offset in preferences, then has ServerClock
 * pick it up. For example, a server 1000 ms ahead saves 1000.
 */
package com.garsadex.pocket.common.util;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;

/**
 * 按服务器给出的当前时间记下服务器与本机的时间差，ServerClock 随即改用它。
 */
public class ServerTimeSync {

	/** 与 ServerClock 读的是同一个键 */
	private static final String KEY_TIME_OFFSET = "server_time_tick_range";

	/**
	 * @param serverTime 服务器当前时间（毫秒），为 null 或不大于 0 时不处理
	 */
	public void sync(Long serverTime) {
		if (serverTime == null || serverTime <= 0) {
			return;
		}
		// The offset must be saved before syncServerClock runs, so that ServerClock reads the new
		// value.
		MoaApplication.getInstance().getPreferences().saveLong(KEY_TIME_OFFSET, serverTime - System.currentTimeMillis());
		ServerClock.syncServerClock();
	}
}
