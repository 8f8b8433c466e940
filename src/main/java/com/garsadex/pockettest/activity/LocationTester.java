/*
 * Runs location diagnostics on a new worker thread and streams lines to a TestListener: permission
 * status, which providers exist and are enabled, and each provider's last known fix. Each section,
 * and each provider in the last one, first checks isStopped. A stopped run ends at its next check
 * and never calls onFinish. Callbacks arrive on the worker thread, not the main thread.
 */
package com.garsadex.pockettest.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.garsadex.pocket.MoaApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 定位诊断: 在后台线程上依次检查定位权限、各定位源是否开启、各定位源最近一次的位置, 逐项报告给 TestListener。
 * 有问题的行以高亮报告。stop() 之后不再报告。
 */
public class LocationTester {

	public interface TestListener {
		void onItemStart(String item);

		void onResult(String string, boolean isHighLine, boolean newline);

		void onDetail(String string, boolean isHighLine, boolean needNewLine);

		void onFinish();
	}

	private volatile boolean stopped;
	private Thread worker;

	public void start(final TestListener listener) {
		// Ends any earlier run before the shared flag is reset for the new one.
		stop();
		stopped = false;
		worker = new Thread("LocationTester") {
			@Override
			public void run() {
				runTests(MoaApplication.getInstance(), listener);
			}
		};
		worker.start();
	}

	public void stop() {
		stopped = true;
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	private boolean isStopped() {
		// The interrupt check matters after a restart: start() clears the shared stopped flag, so
		// an older worker halts only because stop() interrupted it.
		return stopped || Thread.currentThread().isInterrupted();
	}

	/**
	 * Runs synchronously on the calling thread; start() calls it on the worker.
	 */
	void runTests(Context context, TestListener listener) {
		if (!isStopped()) {
			listener.onItemStart("定位权限");
			boolean fine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
			boolean coarse = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
			listener.onResult("精确定位权限: " + (fine ? "已授权" : "未授权"), !fine, true);
			listener.onResult("粗略定位权限: " + (coarse ? "已授权" : "未授权"), !coarse, true);
		}
		// Fetched even when stopped; the later sections handle a null manager.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!isStopped()) {
			listener.onItemStart("定位源");
			if (lm == null) {
				listener.onResult("没有定位服务", true, true);
			} else {
				List<String> providers = lm.getAllProviders();
				// The count is highlighted when no providers exist.
				listener.onResult("定位源个数: " + providers.size(), providers.isEmpty(), true);
				for (String p : providers) {
					boolean enabled = lm.isProviderEnabled(p);
					listener.onDetail(p + ": " + (enabled ? "开启" : "关闭"), !enabled, true);
				}
			}
		}
		if (!isStopped() && lm != null) {
			listener.onItemStart("最近位置");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			for (String p : lm.getAllProviders()) {
				// Checked per provider, so a stop lands between lookups, not only between
				// sections.
				if (isStopped()) {
					break;
				}
				Location loc = null;
				try {
					// This lookup can throw SecurityException without permission; that provider is
					// reported and the loop moves on.
					loc = lm.getLastKnownLocation(p);
				} catch (SecurityException e) {
					listener.onDetail(p + ": 无权限读取", true, true);
					continue;
				}
				if (loc == null) {
					listener.onDetail(p + ": 没有位置", true, true);
				} else {
					listener.onDetail(p + ": " + loc.getLatitude() + "," + loc.getLongitude() + " 精度"
							+ loc.getAccuracy() + "米 " + df.format(new Date(loc.getTime())), false, true);
				}
			}
		}
		// Reached only when not stopped, so a cancelled run never reports completion.
		if (!isStopped()) {
			listener.onFinish();
		}
	}
}
