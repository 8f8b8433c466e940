/*
 * Stand-in for the Xiaomi MiPush SDK's Logger (obfuscated as com.xiaomi.mipush.sdk.b), which no
 * registry serves: keeps the app's logger and passes the stand-in's log lines to it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class b {

	private static com.xiaomi.a.a.c.a_2 logger;

	/** setLogger */
	public static void a(Context context, com.xiaomi.a.a.c.a_2 l) {
		logger = l;
	}

	static void log(String content) {
		if (logger != null) {
			logger.a(content);
		}
	}
}
