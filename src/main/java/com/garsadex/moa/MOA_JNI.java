package com.garsadex.moa;

import com.garsadex.pocket.utils.crypto.HashUtils;

/**
 * 文件与数据流的摘要（MD5，小写十六进制）。原为本地库，这里用 Java 实现。
 */
public class MOA_JNI {

	/**
	 * 文件内容的摘要；文件不存在或读取失败时返回 null
	 */
	public String getFileHash(String path) {
		if (path == null) {
			return null;
		}
		return HashUtils.fileMd5(path);
	}

	/**
	 * 内存数据的摘要；data 为 null 时返回 null
	 */
	public String getStreamHash(byte[] data) {
		if (data == null) {
			return null;
		}
		return HashUtils.toHex(HashUtils.hash(data));
	}
}
