/*
 * Schedules one RTC wakeup alarm for auto sign-in, stores its time under alarm_time, and when it
 * fires resumes the AUTO_SIGN_IN service through ServiceDispatcher. setAlarm derives the time from
 * today's attendance record in server time, then converts it back to device time before schedule
 * stores and arms it. resetAlarm re-arms from the stored value, and stopAlarmIfNeeded cancels the
 * alarm and clears the stored time. Every path builds the same PendingIntent (request code 0, same
 * target), so a newly set alarm replaces the previous one and cancel matches it.
 */
package com.garsadex.pocket.appservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import java.util.Date;

/**
 * 自动签到的闹钟：到点后恢复自动签到服务。闹钟时间保存在偏好设置 "alarm_time"
 * （{@link AutoSignInController#isAlarmDue()} 读取）
 */
public class AutoSignInAlarmReceiver extends BroadcastReceiver {

	/** 在应上班时间之前多久开始工作 */
	private static final long LEAD_TIME = 30 * 60 * 1000L;
	/**
	 * One day in milliseconds, used to roll alarm times forward.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLogger.log("auto_sign_in", "自动签到闹钟到点");
		ServiceDispatcher.resume(ServiceAction.AUTO_SIGN_IN);
	}

	private static PendingIntent pendingIntent(Context context) {
		Intent intent = new Intent(context, AutoSignInAlarmReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 设置闹钟：当日应上班时间前 30 分钟；next 为 true 或该时间已过时设在次日同一时间。当日没有考勤记录时
	 * 设在一天之后
	 */
	public static void setAlarm(Context context, boolean next) {
		// The offset turns device time into server time. The record lookup and the alarm
		// arithmetic both run in server time.
		long offset = ServerClock.getTimeOffset();
		long now = System.currentTimeMillis() + offset;
		long signInTime = 0;
		try {
			AttendResultInfo record = AttendanceRecordUtils.queryByDate(DateUtils.format(new Date(now)));
			if (record != null) {
				signInTime = record.getSignInTime();
			}
		} catch (Exception e) {
			// A failed lookup is only logged, and the alarm falls back to one day from now.
			AppLogger.log("auto_sign_in", e);
		}
		// Example: sign-in at 09:00 and now 07:00 gives 08:30. With next true it becomes 08:30 the
		// next day. With no record or a sign-in time of 0, the alarm is now plus one day.
		long alarm = signInTime > 0 ? signInTime - LEAD_TIME : now + DAY;
		if (next && signInTime > 0) {
			alarm += DAY;
		}
		// Rolls a time that has already passed forward in whole days, e.g. 08:30 computed at 10:00
		// becomes 08:30 tomorrow.
		while (alarm <= now) {
			alarm += DAY;
		}
		// 保存的是本机时间
		schedule(context, alarm - offset);
	}

	/**
	 * 按保存的闹钟时间重新设置（系统可能已清除闹钟）
	 */
	public static void resetAlarm() {
		long alarm = MoaApplication.getInstance().getPreferences().getLong("alarm_time");
		// Only a stored time later than now is re-armed. A past or unset value is ignored and left
		// in place.
		if (alarm > System.currentTimeMillis()) {
			schedule(MoaApplication.getInstance(), alarm);
		}
	}

	/**
	 * 自动签到开关已关闭时取消闹钟并清除闹钟时间
	 */
	public static void stopAlarmIfNeeded(Context context) {
		if (!AutoSignInController.isAutoSignInOpen()) {
			cancelNextAlarm(context);
			MoaApplication.getInstance().getPreferences().remove("alarm_time");
		}
	}

	/**
	 * 取消下一次闹钟
	 */
	public static void cancelNextAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.cancel(pendingIntent(context));
		}
	}

	private static void schedule(Context context, long alarmTime) {
		// The time is saved before arming, and is saved even if AlarmManager is unavailable, so
		// resetAlarm can still find it.
		MoaApplication.getInstance().getPreferences().saveLong("alarm_time", alarmTime);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent(context));
		}
		AppLogger.log("auto_sign_in", "自动签到闹钟: " + new Date(alarmTime).toLocaleString());
	}
}
