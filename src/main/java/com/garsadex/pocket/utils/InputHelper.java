/*
 * Name-input helpers: classifying a character as a non-letter, rejecting blank names, and limiting
 * an EditText to one line of at most NAME_MAX_LENGTH characters.
 */
package com.garsadex.pocket.utils;

import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

/**
 * 姓名等文字输入的判断与限制。
 */
public class InputHelper {

	/** 姓名的最大长度 */
	private static final int NAME_MAX_LENGTH = 20;

	/**
	 * 不是英文字母（通讯录索引里归到“#”）。
	 */
	public static boolean isSpecialChar(char c) {
		// Only ASCII letters count as letters; digits, spaces and non-Latin characters such as
		// Chinese return true.
		return !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
	}

	/**
	 * 姓名不为空且不全是空白。
	 */
	public static boolean isValidName(String name) {
		// A name of only spaces is empty after trim and fails.
		return !TextUtils.isEmpty(name) && name.trim().length() > 0;
	}

	/**
	 * 姓名输入框：单行，最多 NAME_MAX_LENGTH 个字。
	 */
	public static void setupInput(EditText editText) {
		editText.setSingleLine(true);
		// setFilters replaces any filters already on the view; LengthFilter counts UTF-16 chars.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(NAME_MAX_LENGTH) });
	}
}
