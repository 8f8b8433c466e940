/*
 * Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect, not served by a
 * registry; the project calls it by its obfuscated names). There is no QQ client here, so every
 * share ends in the listener's error callback. Only the members this project calls.
 */
package com.tencent.connect.auth;

import android.content.Context;

/** 应用授权 */
public class d {

	private final QQToken token;

	private d(String appId) {
		token = new QQToken(appId);
	}

	public static d a(String appId, Context context) {
		return appId == null || appId.length() == 0 ? null : new d(appId);
	}

	public QQToken a() {
		return token;
	}
}
