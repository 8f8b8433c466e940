/*
 * Shows short toasts from a resource id or text, and writes debug text to the Android log with the
 * tag "TAG" when AppLogger debugging is on.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;

/**
 * Toast公共类
 */
public class ToastUtils {

	public static void showToast(Context context, int resId) {
		// Toast.makeText needs a thread with a Looper, so calls usually come from the UI thread.
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, CharSequence message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 调试开启时输出日志，并向UI线程投递一个空任务
	 * 
	 * @param text
	 */
	public static void logDebug(String text) {
		if (AppLogger.isDebugEnabled()) {
			Log.i("TAG", text);
			// The Runnable has an empty body; it is posted only when the application's main
			// handler has been set.
			if (MoaApplication.mainHandler != null) {
				MoaApplication.mainHandler.post(new Runnable() {

					@Override
					public void run() {
					}
				});
			}
		}
	}
}
