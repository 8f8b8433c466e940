/*
 * Appends timestamped text entries to daily log files on background threads and exports the
 * current day's file. writeLog targets <date>_log.txt and writeLogWithTag targets
 * <date>_<tag>_log.txt, both prepending CrashHandler's basic header when the file is new.
 * getLogFilePath locates today's file, exportLogFile copies it into a target directory, and
 * shareLog hands that directory to CrashLogUploader.
 */
package com.garsadex.pocket.crash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.activity.CrashLogUploader;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.FileUtils;
import com.garsadex.pocket.utils.BackgroundTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class LogWriter {

	private static String tag = LogWriter.class.getSimpleName();

	private static String logFileName = "log.txt";

	private static String logDirPath = StoragePaths.LOG_DIR + File.separator;
	private static File logDir = new File(logDirPath);
	/**
	 * 3145728 bytes is 3 × 1024 × 1024, that is 3 MiB.
	 */
	private static long maxLogSize = 3145728L;
	/**
	 * Process-wide: only the first writeLog call in a process checks whether a header is needed;
	 * writeLogWithTag does not use this flag.
	 */
	private static boolean headerWritten = false;
	/**
	 * Guards only the header-writing paths; plain appends run unlocked on their own threads.
	 */
	private static final Object lock = new Object();


	public static void writeLog(final String log) {
		if (!logDir.exists()) {
			if (FileUtils.makeDirs(logDir)) {
				Log.d(tag, "make log dirs success");
			}
		}
		// Null or empty messages are dropped before any thread is started.
		if (!TextUtils.isEmpty(log)) {
			// Each call starts its own background task, so entries from rapid calls may reach the
			// file out of order.
			new BackgroundTask() {
				@Override
				public void doWork() {
					try {
						StringBuilder sb = new StringBuilder();
						Long logTime = System.currentTimeMillis();
						String logName = DateUtils.format(logTime, DateUtils.DATE_PATTERN);
						File logFile = new File(logDir, logName + "_" + logFileName);
						// the size limit is checked but not enforced
						if (logFile.isFile() && logFile.length() > maxLogSize) {
						}

						if (!headerWritten) {
							synchronized (lock) {
								// Set before writing, so even a failed first write stops later
								// calls from attempting the header.
								headerWritten = true;
								// Both values are 0 when the file does not exist yet, so the
								// header goes only into a freshly started file.
								if ((logFile.getTotalSpace() == 0 && logFile.length() == 0)) {

									sb.append(CrashHandler.buildBasicInfo());
								}
								// Entry format: <time>-<message> followed by CRLF.
								sb.append(DateUtils.format(logTime, DateUtils.LOG_TIME_PATTERN)).append("-").append(log).append("\r\n");

								// Append mode keeps earlier entries; the stream is then handed to
								// FileUtils.copyStream.
								FileOutputStream fout = new FileOutputStream(logFile, true);
								copyStream(new ByteArrayInputStream(sb.toString().getBytes()), fout);
							}
						} else {
							sb.append(DateUtils.format(logTime, DateUtils.LOG_TIME_PATTERN)).append("-").append(log).append("\r\n");

							FileOutputStream fout = new FileOutputStream(logFile, true);
							copyStream(new ByteArrayInputStream(sb.toString().getBytes()), fout);
						}
					} catch (FileNotFoundException e) {
						Log.e(tag, Log.getStackTraceString(e));
					}
				}

			}.start();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) {
		FileUtils.copyStream(in, out);
	}

	/**
	 * 获取日志文件路径
	 * 
	 * @param module
	 *            模块名
	 * @return 日志文件路径
	 */
	public static String getLogFilePath(String module) {
		// An empty module selects the general daily log dated with DATE_PATTERN; a module name
		// uses formatToday for its date.
		if (TextUtils.isEmpty(module)) {
			String date = DateUtils.format(System.currentTimeMillis(), DateUtils.DATE_PATTERN);
			File sourceFile = new File(logDir, date + "_" + logFileName);
			if (sourceFile.exists()) {
				return sourceFile.getPath();
			}
		} else {
			String date = DateUtils.formatToday();
			File sourceFile = new File(logDir, date + "_"+module+"_"+logFileName);
			if (sourceFile.exists()) {
				return sourceFile.getPath();
			}
		}

		// Empty string means today's file does not exist; exportLogFile turns it into a File that
		// does not exist and copies nothing.
		return "";
	}

	public static void writeLogWithTag(final String tagName, final String log) {
		if (!logDir.exists()) {
			if (FileUtils.makeDirs(logDir)) {
			}
		}
		if (!TextUtils.isEmpty(log)) {
			new BackgroundTask() {
				@Override
				public void doWork() {
					try {
						Long logTime = System.currentTimeMillis();
						String logName = DateUtils.format(logTime, DateUtils.DATE_PATTERN);
						// The tag is part of the name, so each tag keeps its own daily file.
						File logFile = new File(logDir, logName + "_" + tagName + "_" + logFileName);
						// the size limit is checked but not enforced
						if (logFile.isFile() && logFile.length() > maxLogSize) {
						}
						StringBuilder sb = new StringBuilder();
						// Unlike writeLog, the new-file header check runs on every call here.
						if ((logFile.getTotalSpace() == 0 && logFile.length() == 0)) {
							synchronized (lock) {
								sb.append(CrashHandler.buildBasicInfo());

								sb.append(DateUtils.format(logTime, DateUtils.LOG_TIME_PATTERN)).append("-").append(log).append("\r\n");

								FileOutputStream fout = new FileOutputStream(logFile, true);
								copyStream(new ByteArrayInputStream(sb.toString().getBytes()), fout);
							}
						} else {
							sb.append(DateUtils.format(logTime, DateUtils.LOG_TIME_PATTERN)).append("-").append(log).append("\r\n");

							FileOutputStream fout = new FileOutputStream(logFile, true);
							copyStream(new ByteArrayInputStream(sb.toString().getBytes()), fout);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}


	/**
	 * Copies today's general log into zipTargetPath, then uploads from that path; any exception is
	 * logged rather than thrown.
	 */
	public static void shareLog(Context context, String zipTargetPath) {

		try {
			exportLogFile("", zipTargetPath);
			CrashLogUploader crashLogUploader = new CrashLogUploader();
			crashLogUploader.uploadLogFile(context, zipTargetPath);
		} catch (Exception e) {
			AppLogger.write("log", "copy file exception" + e.toString());
		}
	}

	public static void exportLogFile(String module, String zipTargetPath) {
		String sourcePath;
		// Both branches end up passing module through, since an empty module already means "".
		if (TextUtils.isEmpty(module)) {
			sourcePath = getLogFilePath("");
		} else {
			sourcePath = getLogFilePath(module);
		}
		File sourceFile = new File(sourcePath);
		if (sourceFile != null && sourceFile.exists()) {
			File destDir = new File(zipTargetPath);
			// The destination directory is created with parents when missing; if that fails
			// nothing is copied.
			if (destDir.exists() || destDir.mkdirs()) {

				// The copy keeps the source file name inside the target directory.
				String destPath = destDir.getPath() + File.separator + sourceFile.getName();
				FileUtils.copyFile(sourcePath, destPath);

			}
		}
	}
}
