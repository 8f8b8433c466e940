/*
 * Sends broadcasts and unregisters receivers through the application instance instead of a screen
 * context, so neither is tied to one screen's lifetime.
 */
package com.garsadex.pocket.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;

/**
 * 用应用上下文发送广播、注销接收器。
 */
public class ReceiverUtils {

	public static void send(Intent intent) {
		// Limiting the intent to this package means only receivers inside this app get the
		// broadcast.
		intent.setPackage(MoaApplication.getInstance().getPackageName());
		MoaApplication.getInstance().sendBroadcast(intent);
	}

	/**
	 * 注销接收器；接收器为 null 或没有注册过时不做什么。
	 */
	public static void unregisterReceiver(BroadcastReceiver receiver) {
		if (receiver == null) {
			return;
		}
		try {
			MoaApplication.getInstance().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			AppLogger.log("ReceiverUtils", "receiver not registered");
		}
	}
}
