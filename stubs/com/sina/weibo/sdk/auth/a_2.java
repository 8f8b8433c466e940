/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a registry; the project calls
 * it by its obfuscated names). Sign-in and posting need the Weibo service, which cannot be had
 * here: authorization and every post end in the listener's error callback. Only the members this
 * project calls.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/** 访问令牌：用户 uid、令牌、到期时间（毫秒） */
public class a_2 {

	private String uid = "";
	private String token = "";
	private long expiresTime;

	public a_2() {
	}

	/** 从授权结果（uid、access_token、expires_in 秒数）得到令牌 */
	public static a_2 a(Bundle values) {
		a_2 t = new a_2();
		if (values != null) {
			t.a(values.getString("uid", ""));
			t.b(values.getString("access_token", ""));
			String expiresIn = values.getString("expires_in");
			if (expiresIn != null && expiresIn.length() > 0) {
				try {
					t.a(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
				} catch (NumberFormatException e) {
					t.a(0L);
				}
			}
		}
		return t;
	}

	/** 令牌有效：非空且未到期 */
	public boolean a() {
		return token != null && token.length() > 0 && expiresTime > System.currentTimeMillis();
	}

	public String b() {
		return uid;
	}

	public String c() {
		return token;
	}

	public long d() {
		return expiresTime;
	}

	public void a(String uid) {
		this.uid = uid;
	}

	public void b(String token) {
		this.token = token;
	}

	public void a(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}
