/*
 * Percent-decodes link text as UTF-8, and returns the input unchanged when it has nothing to
 * decode or decoding fails.
 */
package com.garsadex.pocket.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 文字转换。
 */
public class StringUtils {

	/**
	 * 还原网页链接里按 UTF-8 百分号编码的文字（如 moa:// 后面的 JSON）；无法还原时原样返回。
	 * 只解 %XX，“+”保持不变。
	 */
	public static String convert(String text) {
		if (text == null || text.indexOf('%') < 0) {
			return text;
		}
		try {
			// Escaping "+" first stops URLDecoder from turning it into a space. For example,
			// "a+b%20c" becomes "a%2Bb%20c", which decodes to "a+b c".
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
