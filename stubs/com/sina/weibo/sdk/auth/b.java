/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a registry; the project calls
 * it by its obfuscated names). Sign-in and posting need the Weibo service, which cannot be had
 * here: authorization and every post end in the listener's error callback. Only the members this
 * project calls.
 */
package com.sina.weibo.sdk.auth;

import android.app.Activity;

/** 单点登录授权 */
public class b {

	private final String appKey;
	private final String redirectUrl;
	private final String scope;

	public b(Activity activity, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}

	/** 开始授权 */
	public void a(c listener) {
		listener.a(new com.sina.weibo.sdk.a.c("Weibo service unavailable"));
	}
}
