/*
 * Checks whether text consists only of ASCII decimal digits.
 */
package com.garsadex.pocket.utils;

/**
 * 文字格式检查。
 */
public class StringValidator {

	/** 非空且全是十进制数字 */
	public static boolean isNumeric(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only '0' to '9' pass, so a sign, a space or a full-width digit gives false.
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
}
