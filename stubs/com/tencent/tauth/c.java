/*
 * Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect, not served by a
 * registry; the project calls it by its obfuscated names). There is no QQ client here, so every
 * share ends in the listener's error callback. Only the members this project calls.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** QQ 的入口：分享到 QQ 空间，接收 QQ 返回的结果 */
public class c {

	/** 没有 QQ 客户端 */
	public static final int ERROR_NO_CLIENT = -6;

	private final String appId;

	private c(String appId) {
		this.appId = appId;
	}

	public static c a(String appId, Context context) {
		return appId == null || appId.length() == 0 ? null : new c(appId);
	}

	/** QQ 返回的结果；这里没有待处理的请求 */
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** 分享到 QQ 空间 */
	public void a(Activity activity, Bundle params, b listener) {
		listener.a(new d(ERROR_NO_CLIENT, "QQ client not installed", null));
	}
}
