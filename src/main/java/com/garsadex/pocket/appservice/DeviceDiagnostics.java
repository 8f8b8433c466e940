/*
 * Logs memory diagnostics under the "MobileLogger" tag through a Runnable built from a
 * CoreService. run first lists the running processes along with the private dirty memory of this
 * app's processes and of "pocketdog". It then logs device-wide available, total and threshold
 * memory and the low-memory flag. Each step catches both Exception and Error, so a failure in the
 * first is printed and the second still runs.
 */
package com.garsadex.pocket.appservice;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 记录手机的内存诊断信息 <br/>
 */

public class DeviceDiagnostics {

	public static String diagnosticsSummary = "";


	public static class DiagnosticsTask implements Runnable {

		private static String logTag = "MobileLogger";

		private ActivityManager activityManager = null;
		private CoreService service = null;

		public DiagnosticsTask(CoreService service) {
			this.service = service;
			// The activity manager is fetched from the service once and reused by both logging
			// steps.
			this.activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		}

		@Override
		public void run() {

			logProcessMemory();
			logDeviceMemory();
		}

		/**
		 * 获取手机的内存状态信息
		 */
		@TargetApi(16)
		private void logDeviceMemory() {
			try {
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memInfo);

				String availMem = Formatter.formatFileSize(service, memInfo.availMem); // 系统可用内存
				// MemoryInfo.totalMem exists only from API 16 on, so older devices log a
				// placeholder text instead.
				String totalMem = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Formatter
						.formatFileSize(service, memInfo.totalMem) : "un support"; // 总共可以给系统分配的内存
				String threshold = Formatter.formatFileSize(service, memInfo.threshold); // 临界值
				boolean lowMemory = memInfo.lowMemory; // 是否处于低内存值

				AppLogger.log(logTag, "[device memory info]availMem: " + availMem + "; totalMem: " + totalMem
						+ "; threshold: " + threshold + "; lowMemory: " + lowMemory);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

		/**
		 * 获取手机各个进程当前使用的内存状态信息
		 */
		private void logProcessMemory() {
			try {
				StringBuilder packageInfo = new StringBuilder();
				packageInfo.append("[package info]");
				
				// 获得正在运行的应用信息
				List<ActivityManager.RunningAppProcessInfo> recentTasks = activityManager.getRunningAppProcesses();
				// With a null process list, only the header text is logged.
				if (recentTasks != null) {
					HashMap<String, Integer> myProcessPdssInfo = new HashMap<String, Integer>();
					for (int i = 0; i < recentTasks.size(); i++) {

						// 每12个进程换一行
						if (i % 12 == 0) {
							// A newline goes before processes 0, 12, 24 and so on, so the first
							// name starts on a new line after the header.
							packageInfo.append("\n");
						}

						String processName = recentTasks.get(i).processName;
						if (processName != null) {
							packageInfo.append("[" + recentTasks.get(i).processName + "]  ");
							// Matches any process name that contains the package name, so names of
							// the form package:suffix are counted too.
							if (processName.contains(MoaApplication.getInstance().getPackageName())
									|| processName.equals("pocketdog")) { // 包括守护进程
								// 获得当前这个应用内存占用情况
								int pid = recentTasks.get(i).pid;
								int[] myMempid = new int[] { pid };
								Debug.MemoryInfo[] memoryInfo = activityManager
										.getProcessMemoryInfo(myMempid);
								// 一个进程使用的内存总量
								if (memoryInfo.length > 0) {
									// getTotalPrivateDirty is in kilobytes. A later process with
									// the same name overwrites the earlier entry.
									myProcessPdssInfo.put(processName, memoryInfo[0].getTotalPrivateDirty());
								}
							}
						}
					}
					
					packageInfo.append("\n------my process memory info------");
					
					Set<String> keys = myProcessPdssInfo.keySet();
					for (String key : keys) {
						// Kilobytes divided by 1024.0 give megabytes, e.g. 20480 becomes 20.0 mb.
						// HashMap iteration order is not fixed.
						packageInfo.append("\n").append("[").append(key).append(" memory info]").append(myProcessPdssInfo.get(key) / 1024.0).append(" mb");
					}
					packageInfo.append("\n----------------------------------");
					
				}

				AppLogger.log(logTag, packageInfo.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}

	}
}
