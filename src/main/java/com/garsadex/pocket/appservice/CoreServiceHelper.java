/*
 * Wraps Watchdog and ServiceWakeScheduler calls around core-service startup, keeping the context
 * only for the wake scheduler.
 */
package com.garsadex.pocket.appservice;

import android.content.Context;

/**
 * 核心服务启动前后的准备：守护进程的监视文件与定时唤醒
 */
public class CoreServiceHelper {

	private final Context context;

	public CoreServiceHelper(Context context) {
		this.context = context;
	}

	/**
	 * 版本变化时清除旧的监视文件，并重新准备守护进程
	 */
	public void restartDeviceListener() {
		// The version check runs before daemon preparation, so files from another version are
		// cleared first.
		Watchdog.checkAppVersion();
		Watchdog.prepareDaemon();
	}

	/**
	 * 启动完成：写推送保活的监视文件，并安排定时唤醒
	 */
	public void finishStart() {
		Watchdog.markPushAlive();
		new ServiceWakeScheduler(context).scheduleWakeups();
	}
}
