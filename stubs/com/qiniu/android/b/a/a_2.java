/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b.a;

import java.io.File;

/** 断点记录的目录 */
public class a_2 {
	final File directory;

	public a_2(String directory) {
		this.directory = new File(directory);
		this.directory.mkdirs();
	}
}
