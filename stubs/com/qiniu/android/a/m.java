/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.a;

/**
 * 一次上传的应答：a 为 HTTP 状态码（负数为本地错误），b 为错误说明。
 */
public class m {
	public final int a;
	public final String b;

	public m(int statusCode, String error) {
		this.a = statusCode;
		this.b = error;
	}

	/** 上传成功 */
	public boolean c() {
		return a == 200 && b == null;
	}

	@Override
	public String toString() {
		return "{statusCode:" + a + ", error:" + b + "}";
	}
}
