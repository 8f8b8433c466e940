/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

import java.util.Map;

/** 上传选项：附加参数、类型、进度与取消 */
public class k {
	final Map<String, String> params;
	final String mimeType;
	final h progress;
	final f cancel;

	public k(Map<String, String> params, String mimeType, boolean checkCrc, h progress, f cancel) {
		this.params = params;
		this.mimeType = mimeType;
		this.progress = progress;
		this.cancel = cancel;
	}
}
