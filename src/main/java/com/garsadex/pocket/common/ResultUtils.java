/*
 * Checks whether a server reply stream has any bytes left.
 */
package com.garsadex.pocket.common;

import java.io.ByteArrayInputStream;

/**
 * 服务器应答的判断。
 */
public class ResultUtils {

	/**
	 * 应答里没有数据。
	 */
	public static boolean isEmpty(ByteArrayInputStream objectBytes) {
		// available() counts only unread bytes, so a stream already read to its end also counts as
		// empty.
		return objectBytes == null || objectBytes.available() <= 0;
	}
}
