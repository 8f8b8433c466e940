/*
 * Checks a text against an ordered list of regex rules and stops at the first rule that rejects
 * it. The result is both returned and, when a callback is set, reported to it. The text, rules and
 * callback are set beforehand and are read again on each validate call.
 */
package com.garsadex.pocket.common.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 按顺序用一组正则校验一段文字（整段匹配），第一条不通过的规则给出它的提示。
 */
public class Validator {

	private List<Validation> validations = new ArrayList<Validation>();
	private ValidationCallback callback;
	private String text;

	public Validator() {
	}

	public Validator(List<Validation> validations, ValidationCallback callback) {
		setValidations(validations);
		this.callback = callback;
	}

	public void setValidations(List<Validation> validations) {
		// A null list becomes an empty one, so validate with no rules passes and calls onValid.
		this.validations = validations == null ? new ArrayList<Validation>() : validations;
	}

	public void setCallback(ValidationCallback callback) {
		this.callback = callback;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * 校验当前文字（null 当作空串），结果交给回调；返回是否通过。
	 */
	public boolean validate() {
		String value = text == null ? "" : text;
		for (Validation v : validations) {
			if (!v.accept(value)) {
				if (callback != null) {
					callback.onInvalid(v.message);
				}
				return false;
			}
		}
		if (callback != null) {
			callback.onValid(value);
		}
		return true;
	}

	/**
	 * 一条规则：POSITIVE 时文字须匹配 regex，NEGATIVE 时须不匹配。
	 */
	public static class Validation {

		public enum Direction {
			POSITIVE, NEGATIVE
		}

		public final String regex;
		public final String message;
		public final Direction direction;

		public Validation(String regex, String message) {
			this(regex, message, Direction.POSITIVE);
		}

		public Validation(String regex, String message, Direction direction) {
			this.regex = regex;
			this.message = message;
			this.direction = direction;
		}

		public boolean accept(final String value) {
			// A one-element array lets the worker thread hand back its result, and join makes that
			// write visible before it is read.
			final boolean[] matches = new boolean[1];
			// java.util.regex 匹配 (.|\s)+ 这类分组时每个字符递归一层: 在栈够大的线程里匹配, 5000 字的文字也不会栈溢出
			Thread matcher = new Thread(null, new Runnable() {
				public void run() {
					matches[0] = Pattern.compile(regex).matcher(value).matches();
				}
			}, "validator", 64L << 20);
			matcher.start();
			try {
				matcher.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// NEGATIVE inverts the full match: the regex \d+ matches "12", so a NEGATIVE rule with
			// that regex rejects "12".
			return direction == Direction.NEGATIVE ? !matches[0] : matches[0];
		}
	}
}
