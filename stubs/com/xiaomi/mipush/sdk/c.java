/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushClient (obfuscated as com.xiaomi.mipush.sdk.c), which
 * no registry serves. Registering answers at once with a "register" command result carrying a
 * regId derived from the app id and the device, delivered by broadcast to the app's
 * PushMessageReceiver as the SDK does. Only a Xiaomi (MIUI) device counts as one the SDK serves.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.UUID;

public class c {

	/** 认证失败(没有app id或app key) */
	public static final long ERROR_AUTHERICATION_ERROR = 70000002L;

	/** shouldUseMIUIPush：只在小米设备上使用 */
	public static boolean a(Context context) {
		return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** registerPush */
	public static void a(Context context, String appId, String appKey) {
		ArrayList<String> args = new ArrayList<String>();
		long code = 0;
		if (appId == null || appId.length() == 0 || appKey == null || appKey.length() == 0) {
			code = ERROR_AUTHERICATION_ERROR;
		} else {
			String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (device == null) {
				device = context.getPackageName();
			}
			args.add(UUID.nameUUIDFromBytes((appId + ":" + device).getBytes()).toString().replace("-", ""));
		}
		b.log("register " + appId + " -> " + code);
		send(context, new d("register", args, code));
	}

	/** unregisterPush */
	public static void e(Context context) {
		b.log("unregister");
	}

	/** resumePush */
	public static void f(Context context) {
		b.log("resume");
	}

	static void send(Context context, d command) {
		Intent intent = new Intent(PushMessageReceiver.RECEIVE_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, command.a());
		intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGS, new ArrayList<String>(command.b()));
		intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, command.c());
		context.sendBroadcast(intent);
	}
}
