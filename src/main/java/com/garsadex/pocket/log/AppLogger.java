/*
 * Sends log messages to logcat under the given tag, or "MOA" when the tag is null or empty, and
 * prints throwables as stack traces. write also queues a timestamped line for a per-day file under
 * "garsadex/log" on external storage. A single writer thread appends the lines in the order write
 * was called. flush blocks until the most recently queued append finishes.
 */
package com.garsadex.pocket.log;

import android.os.Environment;
import android.util.Log;

import com.squareup.wire.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 应用日志：输出到 logcat；write() 另外把日志追加到日志目录下当天的文件里（后台线程顺序写入）。
 */
public class AppLogger {

	private static final String TAG = "MOA";

	/**
	 * A single thread runs the appends one at a time in submission order, so lines never
	 * interleave, and when the last one is done all earlier ones are done too.
	 */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	/**
	 * Holds only the newest task; volatile so flush on another thread sees the latest assignment.
	 */
	private static volatile Future<?> lastWrite;

	/**
	 * 调试日志开关：logcat 的 "MOA" 标签打开到 DEBUG 级别时为真（adb shell setprop log.tag.MOA DEBUG）。
	 */
	public static boolean isDebugEnabled() {
		// Only reports the level; the logging methods here call Log without checking it.
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, Object msg) {
		Log.d(tagOf(tag), text(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tagOf(tag), text(msg));
	}

	public static void info(String msg) {
		info(TAG, msg);
	}

	public static void info(String tag, Object msg) {
		Log.i(tagOf(tag), text(msg));
	}

	public static void warn(String msg) {
		warn(TAG, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tagOf(tag), text(msg));
	}

	public static void error(String tag, Object msg) {
		Log.e(tagOf(tag), text(msg));
	}

	/**
	 * 记录一次协议请求：动作码和请求内容。
	 */
	public static void logRequest(String tag, int action, Message request) {
		Log.i(tagOf(tag), "request action=" + action + " " + request);
	}

	/**
	 * 输出到 logcat，并追加到日志目录下当天的日志文件。
	 */
	public static void write(final String tag, final String msg) {
		Log.i(tagOf(tag), text(msg));
		// The time is taken on the caller's thread, so the stamp and the choice of day file
		// reflect when write was called, not when the queue reached it.
		final long time = System.currentTimeMillis();
		lastWrite = writer.submit(new Runnable() {
			@Override
			public void run() {
				append(time, tag, msg);
			}
		});
	}

	/**
	 * 等待已提交的日志写完（进程退出前调用）。
	 */
	public static void flush() {
		Future<?> f = lastWrite;
		if (f == null) {
			return;
		}
		try {
			// Waits only for the task that was newest when it was read; later write calls are not
			// waited for. Failures are logged, not thrown.
			f.get();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	private static void append(long time, String tag, String msg) {
		File dir = new File(Environment.getExternalStorageDirectory(), "garsadex" + File.separator + "log");
		// If the directory cannot be created the line is dropped; it has already gone to logcat.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(time));
		// Format is stamp-tag:msg with a CRLF ending, one line per write call.
		String line = stamp + "-" + tag + ":" + msg + "\r\n";
		FileOutputStream out = null;
		try {
			// true opens the file in append mode, so each day's file grows across calls and
			// process restarts.
			out = new FileOutputStream(new File(dir, day + "_log.txt"), true);
			out.write(line.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private static String tagOf(String tag) {
		return tag == null || tag.length() == 0 ? TAG : tag;
	}

	private static String text(Object msg) {
		if (msg instanceof Throwable) {
			// A Throwable becomes its full stack trace, and any other value goes through
			// String.valueOf, so null logs as "null".
			return Log.getStackTraceString((Throwable) msg);
		}
		return String.valueOf(msg);
	}
}
