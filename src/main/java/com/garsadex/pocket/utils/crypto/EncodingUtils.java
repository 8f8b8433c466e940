/*
 * Decodes Base64 text to bytes, treating null as empty text.
 */
package com.garsadex.pocket.utils.crypto;

import android.util.Base64;

/**
 * Base64 文字与字节之间的转换。
 */
public class EncodingUtils {

	public static byte[] decode(String text) {
		return Base64.decode(text == null ? "" : text, Base64.DEFAULT);
	}
}
