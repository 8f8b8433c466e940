/*
 * Stand-in for the Baidu Cloud Push SDK (com.baidu.android.pushservice), which no registry serves.
 * startWork binds at once on this device: it derives the app id from the api key and the user and
 * channel ids from the device, and hands the result to the app's PushMessageReceiver (onBind)
 * by a broadcast, as the SDK does. Without an api key the bind fails with the SDK's code 30602.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {

	/** 参数错误(没有api key) */
	public static final int ERROR_PARAMS = 30602;

	private static boolean working;

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = PushMessageReceiver.intentFor(context, PushMessageReceiver.METHOD_BIND);
		String requestId = UUID.randomUUID().toString();
		if (apiKey == null || apiKey.length() == 0) {
			intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, ERROR_PARAMS);
		} else {
			String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (device == null) {
				device = context.getPackageName();
			}
			intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
			intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, idOf("app:" + apiKey));
			intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, idOf("user:" + apiKey + ":" + device));
			intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, idOf("channel:" + device));
			working = true;
		}
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, requestId);
		context.sendBroadcast(intent);
	}

	public static void resumeWork(Context context) {
		working = true;
	}

	public static void stopWork(Context context) {
		working = false;
		Intent intent = PushMessageReceiver.intentFor(context, PushMessageReceiver.METHOD_UNBIND);
		intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	public static boolean isPushEnabled(Context context) {
		return working;
	}

	private static String idOf(String seed) {
		return Long.toString(UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
	}
}
