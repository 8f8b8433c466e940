/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

/** 上传区域：上传主机（host:port）及其备用 */
public class l {
	final String[] hosts;

	public l(String up, String upBackup, String upIp, String upIp2) {
		hosts = new String[] { up, upBackup, upIp, upIp2 };
	}
}
