package com.garsadex.pocket.appservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 常驻的核心服务：保持进程存活，并定时记录设备的内存诊断信息
 */
public class CoreService extends Service {

	/** 诊断信息的记录间隔 */
	private static final long DIAGNOSTICS_INTERVAL = 30 * 60 * 1000L;

	private Handler handler;
	private Runnable diagnostics;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		final Runnable task = new DeviceDiagnostics.DiagnosticsTask(this);
		diagnostics = new Runnable() {
			@Override
			public void run() {
				new Thread(task).start();
				handler.postDelayed(this, DIAGNOSTICS_INTERVAL);
			}
		};
		handler.post(diagnostics);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(diagnostics);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
