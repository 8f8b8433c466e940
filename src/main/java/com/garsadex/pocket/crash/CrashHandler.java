/*
 * Records an uncaught exception to disk and then ends the process. The constructor resolves two
 * target files under the app's private files directory. uncaughtException turns the throwable into
 * stack-trace text and writes it, behind a device and user header, to both files. It then appends
 * the logcat file to the dated report and exits, first restarting the main tab screen when that
 * screen was on top in the foreground. The static header builders are also reused by LogWriter for
 * its log headers.
 */
package com.garsadex.pocket.crash;

import android.content.Intent;
import android.util.Log;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.AppConstants;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.DeviceInfoUtils;
import com.garsadex.pocket.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Dated crash report; stays null when the files directory or crash directory is unavailable,
	 * which makes writeCrashFile skip it and forwardCrashFile only delete the logcat file.
	 */
	private File crashFile;
	/**
	 * Fixed-name crash.txt in the temp crash directory, rewritten on every crash; null if either
	 * directory could not be created.
	 */
	private File tempCrashFile;
	private MoaApplication application;
	/**
	 * Stack-trace text of the current uncaught exception, filled in by uncaughtException before
	 * any file is written.
	 */
	private String crashInfo;

	public CrashHandler(MoaApplication application) {
		this.application = application;

		// Any early return below leaves the remaining file fields null; the handler still works,
		// it just skips the writes for those files.
		File hiddenRootDir = this.application.getApplicationContext().getFilesDir();
		if (hiddenRootDir == null || !hiddenRootDir.exists()) {
			return;
		}

		File crashDir = new File(hiddenRootDir.getPath() + File.separator + StoragePaths.CRASH_LOG_DIR_NAME);
		// mkdir creates a single level, which is enough because the files directory was checked to
		// exist above.
		if (!crashDir.exists() && !crashDir.mkdir()) {
			Log.e("MoaErrorHandler", "create crash dir failed");
			return;
		}

		// Shape: crashDir/<formatted time>-<version name>.txt, with the time taken when the
		// handler is constructed, not when the crash happens.
		crashFile = new File(String.format("%s%s%s-%s%s", crashDir.getPath(), File.separator,
				DateUtils.format(System.currentTimeMillis(), DateUtils.CRASH_FILE_TIME_PATTERN),
				AndroidUtils.getVersionName(MoaApplication.getInstance()), ".txt"));

		File tempCrashDir = new File(hiddenRootDir.getPath() + File.separator + StoragePaths.TEMP_CRASH_LOG_DIR_NAME);
		if (!tempCrashDir.exists() && !tempCrashDir.mkdir()) {
			Log.e("MoaErrorHandler", "create temp crash dir failed");
			return;
		}

		tempCrashFile = new File(tempCrashDir.getPath() + File.separator + "crash.txt");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// Set first, before any file I/O that could fail or block.
		MoaApplication.getInstance().setCrashed(true);
		ByteArrayOutputStream baos = null;
		PrintStream ps = null;
		try {
			baos = new ByteArrayOutputStream();
			// Printing into an in-memory buffer yields the whole trace, causes included, as one
			// string.
			ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			byte[] data = baos.toByteArray();
			// Decodes with the platform default charset, the same one PrintStream used to encode
			// it.
			crashInfo = new String(data);
		} catch (Exception e) {
			AppLogger.write("MoaErrorHandler", Log.getStackTraceString(e));
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
				AppLogger.write("MoaErrorHandler", Log.getStackTraceString(e));
			}
		}
		if (!crashInfo.contains(AppConstants.TAG))
			AppLogger.flush();

		// The dated file is written with AppLogger messages, the temp copy without; both are
		// skipped when there is no current contact.
		writeCrashFile(crashFile, crashInfo, true);
		writeCrashFile(tempCrashFile, crashInfo, false);
		// Must run after the dated file is written, because writeCrashFile deletes and recreates
		// its target and would drop anything appended earlier.
		forwardCrashFile(crashFile);

		// Relaunch the main tab screen if it was the top activity, otherwise just exit
		if (!AndroidUtils.isAppInBackground(application)) {
			String topActivity = MoaFragmentTabActivity.class.getName();
			// Compares against the top activity's class name, so the restart happens only when the
			// main tab screen itself was showing.
			if (topActivity != null && topActivity.equals(AndroidUtils.getTopActivityClassName(application))) {
				Intent intent = new Intent(application, MoaFragmentTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				application.startActivity(intent);
				// Exits with status 1 after requesting the restart; both other paths exit with 0.
				System.exit(1);
			} else {
				System.exit(0);
			}
		} else {
			System.exit(0);
		}
	}

	// Hands the logcat file over to the crash file, then removes the logcat file
	private void forwardCrashFile(File crashFile) {
		// Logcat lives at a fixed path from StoragePaths, not inside the crash directory.
		File logcatFile = new File(StoragePaths.LOGCAT_FILE);
		if (!logcatFile.exists()) {
			return;
		}
		if (crashFile != null) {
			try {
				// Waits one second before copying; an interrupt only cuts the wait short.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			FileUtils.appendFile(StoragePaths.LOGCAT_FILE, crashFile.getAbsolutePath());
			// The logcat file is deleted in both branches, whether or not it was copied.
			logcatFile.delete();
		} else {
			logcatFile.delete();
		}
	}

	/**
	 * Replaces crashFile's contents with the detailed header followed by the stack trace; writeLog
	 * only controls the AppLogger messages.
	 */
	private void writeCrashFile(File crashFile, String crashInfoString, boolean writeLog) {
		if (crashFile == null) {
			return;
		}
		// Without a current contact nothing reaches disk, which also keeps buildDetailedInfo from
		// reading the contact's jobNumber, done there without a null check.
		if (MoaApplication.getInstance().getCurrentContact() == null) {
			if (writeLog)
				AppLogger.write("MoaErrorHandler", "contact--->contact is emtry" + crashInfoString);
			return;
		}
		FileOutputStream foutput = null;
		try {
			if (crashFile.exists()) {
				// If the delete fails, createNewFile below returns false for the still-existing
				// file and the method returns without writing.
				if (!crashFile.delete()) {
					AppLogger.write("MoaErrorHandler", "delete log file error");
				}
			} else {
				File parentFile = crashFile.getParentFile();
				if (!parentFile.exists() && !parentFile.mkdirs()) {
					AppLogger.write("MoaErrorHandler", "create log file dirs error");
					return;
				}
			}

			if (!crashFile.createNewFile()) {
				AppLogger.write("MoaErrorHandler", "create log file error");
				return;
			}

			if (writeLog)
				AppLogger.write("MoaErrorHandler", "崩溃了，崩溃了" + crashFile.getAbsolutePath());

			foutput = new FileOutputStream(crashFile);

			StringBuilder sb = buildDetailedInfo();

			StringBuilder finalStringBuilder = sb.append(crashInfoString);
			// getBytes uses the platform default charset.
			foutput.write(finalStringBuilder.toString().getBytes());

		} catch (Exception e) {
			AppLogger.write("MoaErrorHandler", Log.getStackTraceString(e));
		} finally {
			if (foutput != null) {
				try {
					foutput.close();
				} catch (Exception ee) {
					AppLogger.write("MoaErrorHandler", Log.getStackTraceString(ee));
				}
			}
		}
	}

	/**
	 * Builds CRLF-separated key:value lines for company, user, time, OS level, app version, IMEI,
	 * device and top activity; requires a non-null current contact.
	 */
	private static StringBuilder buildDetailedInfo() {
		StringBuilder sb = new StringBuilder();
		Long crashTime = System.currentTimeMillis();
		sb.append("company did:").append(MoaApplication.getInstance().getCompanyId()).append("\r\n");

		if (MoaApplication.getInstance() != null && MoaApplication.getInstance().getCurrentContact() != null) {
			sb.append("user SID:").append(MoaApplication.getInstance().getCurrentContact().serverId).append(" userName:")
					.append(MoaApplication.getInstance().getCurrentContact().name).append("\r\n");
		}
		sb.append("userNumber:").append(MoaApplication.getInstance().getCurrentContact().jobNumber).append("\r\n");
		if (MoaApplication.getInstance() != null) {
			sb.append("Time:").append(DateUtils.format(crashTime, DateUtils.FULL_TIME_PATTERN)).append("\r\n");
		}
		// SDK_INT is the API level number, for example 30, not the release name.
		sb.append("SystemVersion: Android").append(android.os.Build.VERSION.SDK_INT).append("\r\n");
		sb.append("AppName:Pocket").append("\r\n");
		sb.append("AppVersion:").append(AndroidUtils.getVersionName(MoaApplication.getInstance())).append(" ")
				.append(AndroidUtils.getBuildVersion()).append("\r\n");
		sb.append("Imei:").append(new DeviceInfoUtils().getImei()).append("\r\n");

		String phoneInfo = "";
		phoneInfo += "DEVICE=" + android.os.Build.DEVICE;
		phoneInfo += "; BOARD=" + android.os.Build.BOARD;
		phoneInfo += "; MODEL=" + android.os.Build.MODEL;
		phoneInfo += "; BRAND=" + android.os.Build.BRAND;
		phoneInfo += "; HARDWARE=" + android.os.Build.HARDWARE;
		sb.append("phone info:").append(phoneInfo).append("\r\n");

		String top = AndroidUtils.getTopActivityClassName(MoaApplication.getInstance());
		sb.append("top activity").append(top).append("\r\n");

		return sb;
	}

	/**
	 * Package-private header without user details or top activity, used by LogWriter at the top of
	 * new log files; adds a Platform line and formats time with formatTime instead of
	 * FULL_TIME_PATTERN.
	 */
	static StringBuilder buildBasicInfo() {
		StringBuilder sb = new StringBuilder();
		Long crashTime = System.currentTimeMillis();
		sb.append("company did:").append(MoaApplication.getInstance().getCompanyId()).append("\r\n");

		if (MoaApplication.getInstance() != null) {
			sb.append("Time:").append(DateUtils.formatTime(crashTime))
					.append("\r\n");
		}
		sb.append("SystemVersion: Android").append(android.os.Build.VERSION.SDK_INT).append("\r\n");

		String phoneInfo = "";
		phoneInfo += "DEVICE=" + android.os.Build.DEVICE;
		phoneInfo += "; BOARD=" + android.os.Build.BOARD;
		phoneInfo += "; MODEL=" + android.os.Build.MODEL;
		phoneInfo += "; BRAND=" + android.os.Build.BRAND;
		phoneInfo += "; HARDWARE=" + android.os.Build.HARDWARE;

		sb.append("phone info:").append(phoneInfo).append("\r\n");

		sb.append("AppName:Pocket").append("\r\n");
		sb.append("AppVersion:").append(AndroidUtils.getVersionName(MoaApplication.getInstance())).append(" ")
				.append(AndroidUtils.getBuildVersion()).append("\r\n");
		sb.append("Platform:Android").append("\r\n");
		sb.append("Imei:").append(new DeviceInfoUtils().getImei()).append("\r\n");

		return sb;
	}
}
