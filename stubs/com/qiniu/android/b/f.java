/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

/** 上传的取消信号：a() 为 true 时中止 */
public interface f {
	boolean a();
}
