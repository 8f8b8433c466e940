/*
 * Started service that runs doWork on a main-looper handler once a minute. Each run records a
 * heartbeat time and looks up today's attendance record by server time. It then either arms the
 * next alarm and stops itself, or starts an online attendance sync on a new thread and reposts
 * itself. onStartCommand removes any pending run before posting a fresh one, so repeated starts
 * never stack several loops.
 */
package com.garsadex.pocket.appservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import java.util.Date;

/**
 * 自动签到服务：在当日应上班时间之前每分钟同步一次考勤数据（服务端据此完成自动签到），并记录工作时间
 * 供 {@link AutoSignInController#isServiceHung} 判断；当日已无需签到或已过签到时间时停止，并把闹钟设到下一次
 */
public class AutoSignInService extends Service {

	/** 工作间隔 */
	private static final long WORK_INTERVAL = 60 * 1000L;

	private Handler handler;
	private final Runnable work = new Runnable() {
		@Override
		public void run() {
			doWork();
		}
	};

	/**
	 * 按服务器时间（本机时间加上偏差）是否已过签到时间；签到时间为 0 时算未过
	 */
	public static boolean isSignInTimePassed(long offsetMillis, long signInTime) {
		// Example: an offset of +2000 ms at 08:59:59 device time gives 09:00:01 server time, which
		// is past a 09:00:00 sign-in.
		return signInTime > 0 && System.currentTimeMillis() + offsetMillis > signInTime;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(work);
		handler.post(work);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private void doWork() {
		// The heartbeat is written first, so it is recorded even on the run that stops the
		// service.
		AutoSignInController.saveLastWorkTime(ServiceAction.AUTO_SIGN_IN, System.currentTimeMillis());
		long offset = ServerClock.getTimeOffset();
		AttendResultInfo record = null;
		try {
			record = AttendanceRecordUtils.queryByDate(DateUtils.format(new Date(System.currentTimeMillis() + offset)));
		} catch (Exception e) {
			AppLogger.log("auto_sign_in", e);
		}
		// A null record, whether missing or from a failed lookup, keeps the service working
		// instead of stopping it.
		if (record != null && (!record.needsSignIn() || isSignInTimePassed(offset, record.getSignInTime()))) {
			AppLogger.log("auto_sign_in", "当日无需自动签到或已过签到时间，停止服务");
			AutoSignInAlarmReceiver.setAlarm(this, true);
			stopSelf();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The sync runs off the main thread, since doWork itself runs on the main looper.
				AutoSignInController.syncAttendanceOnline();
			}
		}).start();
		// Rescheduling here is what keeps the minute loop alive; onDestroy removes the pending
		// run.
		handler.postDelayed(work, WORK_INTERVAL);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(work);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
