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

		public boolean accept(String value) {
			boolean matches = Pattern.compile(regex).matcher(value).matches();
			return direction == Direction.NEGATIVE ? !matches : matches;
		}
	}
}
