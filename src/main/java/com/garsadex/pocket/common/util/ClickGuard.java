/*
 * Returns true when called again within 500 ms, measured on elapsedRealtime so wall-clock changes
 * have no effect. Every call resets the reference time, whether it counts as fast or not, so
 * steady taps every 400 ms all count as fast.
 */
package com.garsadex.pocket.common.util;

import android.os.SystemClock;

/**
 * 防止连续点击：距上次点击不足 CLICK_INTERVAL 时算作快速点击。
 */
public class ClickGuard {

	private static final long CLICK_INTERVAL = 500L;

	private static long lastClick;

	public static synchronized boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = now - lastClick < CLICK_INTERVAL;
		lastClick = now;
		return fast;
	}
}
