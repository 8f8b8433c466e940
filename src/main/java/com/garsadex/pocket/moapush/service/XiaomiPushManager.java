/*
 * Lazily created singleton that wraps the Xiaomi push library's static calls around a context
 * taken from MoaApplication. Registration proceeds only in the main process. Every public method
 * is synchronized on the one instance. Exceptions and Errors are logged or printed and turned into
 * a false result or ignored, so callers never see a throw.
 */
package com.garsadex.pocket.moapush.service;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.log.AppLogger;

import java.util.List;

public class XiaomiPushManager {
	private Context context;
	private static XiaomiPushManager instance;


	private final static String tag = AppConstants.TAG;


	private XiaomiPushManager() {
		this.context = MoaApplication.getInstance();
	}

	public static synchronized XiaomiPushManager getInstance() {
		if (instance == null) {
			instance = new XiaomiPushManager();
		}

		return instance;
	}




	public synchronized boolean registerPush() {
		// In any other process this returns false without touching the push library.
		if (!isMainProcess())
        {
            return false;
        }

		try {
			com.xiaomi.mipush.sdk.c.a(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");

			// 打开Log
			com.xiaomi.a.a.c.a_2 loggerInterface = new com.xiaomi.a.a.c.a_2() {

				// Both overloads write to Log.d under AppConstants.TAG, with or without the
				// throwable.
				@Override
				public void a(String content, Throwable t) {
					Log.d(tag, content, t);
				}

				@Override
				public void a(String content) {
					Log.d(tag, content);
				}
			};

			com.xiaomi.mipush.sdk.b.a(context, loggerInterface);

			// True only means neither call threw; it carries no registration result.
			return true;
		} catch (Exception e) {

            AppLogger.log("lock_push", "xiaomi register exception" + Log.getStackTraceString(e));
		} catch (Error e) {

            AppLogger.log("lock_push", "xiaomi register error" + Log.getStackTraceString(e));
		}

		return false;
	}

	/**
	 * As with registerPush, false means a call threw and the throwable was logged.
	 */
	public synchronized boolean unregisterPush() {
		try {
			com.xiaomi.mipush.sdk.c.e(context);
			return true;
		} catch (Exception e) {
			e.printStackTrace();

            AppLogger.log("lock_push", "xiaomi unregister exception" + Log.getStackTraceString(e));

		} catch (Error e) {
			e.printStackTrace();

            AppLogger.log("lock_push", "xiaomi unregister error" + Log.getStackTraceString(e));
		}

		return false;
	}
	
	/**
	 * Failures are only printed, and the caller gets no result.
	 */
	public synchronized void resumePush() {
		try {
			com.xiaomi.mipush.sdk.c.f(context);
		} catch(Exception | Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches the running-process entry that has this pid and whose name equals the package name.
	 * A process named "<package>:push", for example, fails the name check and yields false.
	 */
	private synchronized boolean isMainProcess() {
		ActivityManager am = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am
				.getRunningAppProcesses();
		String mainProcessName = context.getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}

		return false;
	}
}
