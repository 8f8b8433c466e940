/*
 * A process-wide stopwatch for debug timing. start() sets a mark. Each elapsedSinceLast() or
 * logLap() call measures from that mark and then moves it to now, so laps follow one another. When
 * AppLogger debugging is off, the methods do nothing and elapsedSinceLast returns 0. All methods
 * synchronize on the single instance.
 */
package com.garsadex.pocket.utils;

import com.garsadex.pocket.log.AppLogger;

/**
 * 时间跟踪统计单例(调试用，只在调试开启时计时) 需要统计的代码前调用
 * TimeTracker.getInstance().start();之后调用elapsedSinceLast()或logLap()即可
 */
public class TimeTracker {
	/**
	 * Starts at 0, so a lap taken before start() measures from the epoch, not from the first call.
	 */
	private long lastTimeMillis;
	private static TimeTracker instance;
	private static String TAG = "TestUtils";

	private TimeTracker() {
	}

	/**
	 * The instance is created lazily under the class lock, so concurrent first calls still share
	 * one instance.
	 */
	public static synchronized TimeTracker getInstance() {
		if (instance == null) {
			instance = new TimeTracker();
		}
		return instance;
	}

	public synchronized void start() {
		if (AppLogger.isDebugEnabled()) {
			lastTimeMillis = System.currentTimeMillis();
		}
	}

	/**
	 * 获取距离上一次统计已经过了多少时间
	 * @return
	 */
	public synchronized long elapsedSinceLast() {
		long elapsed = 0;
		if (AppLogger.isDebugEnabled()) {
			long now = System.currentTimeMillis();
			// Example: start at 1000 ms and a call at 1250 ms returns 250, with the mark moved to
			// 1250.
			elapsed = now - lastTimeMillis;
			lastTimeMillis = now;
		}
		return elapsed;
	}

	/**
	 * The TAG parameter hides the static field, so the caller's tag is the one logged.
	 */
	public synchronized void logLap(String TAG, String remark) {
		if (AppLogger.isDebugEnabled()) {
			long now = System.currentTimeMillis();
			long rel = now - lastTimeMillis;
			AppLogger.log(TAG, "tik: [" + remark + "]tik time millis: " + rel);
			lastTimeMillis = now;
		}
	}
}
