/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

import java.io.File;

/** 断点记录的标识生成 */
public interface c {
	String a(String key, File file);
}
