/*
 * Thin static wrappers over framework calls: committing a fragment transaction with state loss
 * allowed, decoding bitmap resources, listing running services, posting to the UI thread of a live
 * activity, and scheduling a repeating wakeup broadcast. The methods share no state; each uses
 * only its arguments and, for the alarm, WAKE_INTERVAL.
 */
package com.garsadex.pocket.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;

import java.util.List;

/**
 * 界面与系统服务的零碎帮助：提交 Fragment 事务、解码图片资源、查询运行中的服务、定时唤醒。
 */
public class FragmentUtils {

	/** 定时唤醒的间隔 */
	private static final long WAKE_INTERVAL = 5 * 60 * 1000L;

	/**
	 * 提交事务；界面已保存状态后也能提交（不抛 IllegalStateException）。
	 */
	public static void commit(FragmentTransaction transaction) {
		// If the activity state was already saved, this commit is lost when the activity is
		// recreated from that saved state.
		transaction.commitAllowingStateLoss();
	}

	public static Bitmap decodeBitmap(Resources resources, int resId) {
		// BitmapFactory returns null when the resource cannot be decoded.
		return BitmapFactory.decodeResource(resources, resId);
	}

	public static Bitmap decodeBitmap(Resources resources, int resId, BitmapFactory.Options options) {
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	public static List<ActivityManager.RunningServiceInfo> getRunningServices(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every service the system will report; on newer Android
		// versions that is only the caller's own services. Null when the service is unavailable.
		return am == null ? null : am.getRunningServices(Integer.MAX_VALUE);
	}

	/**
	 * 在界面的主线程上执行；界面已经结束时不执行。
	 */
	public static void runOnUi(Activity activity, Runnable runnable) {
		if (activity != null && !activity.isFinishing()) {
			// runOnUiThread runs the runnable at once when already on the UI thread and otherwise
			// posts it; the finishing check is made only here, not when it runs.
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * 每隔一段时间把 intent 作为广播发出（同一个 intent 只排一个闹钟）。
	 */
	public static void scheduleAlarm(Context context, Intent intent) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am == null) {
			return;
		}
		// Request code 0 with FLAG_UPDATE_CURRENT makes an equal intent reuse the same
		// PendingIntent and update its extras, so a second call replaces the earlier alarm rather
		// than adding one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The first firing is about WAKE_INTERVAL (5 minutes) from now, then roughly every 5
		// minutes; the system may batch deliveries. ELAPSED_REALTIME_WAKEUP wakes the device and
		// ignores wall-clock changes.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + WAKE_INTERVAL,
				WAKE_INTERVAL, pi);
	}
}
