/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a registry; the project calls
 * it by its obfuscated names). Sign-in and posting need the Weibo service, which cannot be had
 * here: authorization and every post end in the listener's error callback. Only the members this
 * project calls.
 */
package com.sina.weibo.sdk.b;

import android.graphics.Bitmap;

import com.sina.weibo.sdk.auth.a_2;
import com.sina.weibo.sdk.net.c;

/** 发微博 */
public class b {

	private final a_2 token;

	public b(a_2 token) {
		this.token = token;
	}

	/** 发一条带图片的微博 */
	public void a(String content, Bitmap bitmap, String lat, String lon, c listener) {
		listener.a(new com.sina.weibo.sdk.a.c("Weibo service unavailable"));
	}

	/** 发一条文字微博 */
	public void a(String content, String lat, String lon, c listener) {
		listener.a(new com.sina.weibo.sdk.a.c("Weibo service unavailable"));
	}
}
