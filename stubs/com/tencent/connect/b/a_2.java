/*
 * Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect, not served by a
 * registry; the project calls it by its obfuscated names). There is no QQ client here, so every
 * share ends in the listener's error callback. Only the members this project calls.
 */
package com.tencent.connect.b;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.b;
import com.tencent.tauth.c;
import com.tencent.tauth.d;

/** 分享到 QQ */
public class a_2 {

	private final QQToken token;

	public a_2(Context context, QQToken token) {
		this.token = token;
	}

	public void a(Activity activity, Bundle params, b listener) {
		listener.a(new d(c.ERROR_NO_CLIENT, "QQ client not installed", null));
	}
}
