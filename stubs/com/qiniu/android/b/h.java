/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

/** 上传进度的回调，percent 为 0~1 */
public interface h {
	void a(String key, double percent);
}
