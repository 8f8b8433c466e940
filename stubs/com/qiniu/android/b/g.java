/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

import com.qiniu.android.a.m;

import org.json.JSONObject;

/** 上传结束的回调 */
public interface g {
	void a(String key, m info, JSONObject response);
}
