/*
 * Sticky service that, from creation, posts a runnable on the main looper every 30 minutes, each
 * time running the DeviceDiagnostics task on a new thread. It also listens for time-tick
 * broadcasts through LockPushTimeTickReciver. Start commands carrying a wake action resume either
 * the lock-push or the auto-sign-in service. onDestroy removes the repeating runnable and
 * unregisters the receiver that onCreate registered.
 */
package com.garsadex.pocket.appservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.moapush.service.LockPushTimeTickReciver;

/**
 * 常驻的核心服务：保持进程存活，并定时记录设备的内存诊断信息
 */
public class CoreService extends Service {

	/** 诊断信息的记录间隔 */
	private static final long DIAGNOSTICS_INTERVAL = 30 * 60 * 1000L;

	private Handler handler;
	private Runnable diagnostics;
	/** 每分钟检查一次推送是否还在工作 */
	private final LockPushTimeTickReciver timeTick = new LockPushTimeTickReciver();

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		// One task instance is reused for every run, and each run starts a fresh thread with it.
		final Runnable task = new DeviceDiagnostics.DiagnosticsTask(this);
		diagnostics = new Runnable() {
			@Override
			public void run() {
				new Thread(task).start();
				// Reposting itself keeps the cycle going until onDestroy removes it.
				handler.postDelayed(this, DIAGNOSTICS_INTERVAL);
			}
		};
		handler.post(diagnostics);
		// Time-tick broadcasts are only delivered to receivers registered at runtime, which is why
		// registration happens here.
		registerReceiver(timeTick, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 定时唤醒(ServiceWakeScheduler)带来的动作：恢复对应的服务
		String action = intent == null ? null : intent.getAction();
		if (BroadcastActions.ACTION_CORE_CONNECT_LOCK_PUSH.equals(action)) {
			ServiceDispatcher.resume(ServiceAction.LOCK_PUSH);
		} else if (BroadcastActions.ACTION_CORE_CONNECT_AUTO_SIGN_IN.equals(action)) {
			ServiceDispatcher.resume(ServiceAction.AUTO_SIGN_IN);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(diagnostics);
		unregisterReceiver(timeTick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
