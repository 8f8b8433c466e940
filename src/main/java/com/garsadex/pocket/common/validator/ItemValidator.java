/*
 * Turns one form value into text, then checks it against the regex list of its Validate rule in
 * order, and returns the index of the first rule it fails. Each rule is matched through
 * Validator.Validation with the rule's direction.
 */
package com.garsadex.pocket.common.validator;

import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.common.annotation.Validate;

/**
 * 表单里一项的校验（见 @Validate）：先把值变成文字，再依次用各条正则检查。
 */
public class ItemValidator {

	/**
	 * 界面把某些项的值换成供校验的文字（@Validate(useFormatter = true)）
	 */
	public interface ItemFormatter {
		String formatItem(Object item);
	}

	private final Validate rule;
	private final Object value;
	private final ItemFormatter formatter;

	public ItemValidator(Validate rule, Object value, ItemFormatter formatter) {
		this.rule = rule;
		this.value = value;
		this.formatter = formatter;
	}

	/** 供校验的文字，null 时为空串 */
	public String text() {
		Object v;
		// The formatter is used only when the rule asks for it and one was given; otherwise the
		// code goes on to the useToString and FormUtils.formValue branches.
		if (rule.useFormatter() && formatter != null) {
			v = formatter.formatItem(value);
		} else if (rule.useToString()) {
			v = value;
		} else {
			v = FormUtils.formValue(value);
		}
		return v == null ? "" : String.valueOf(v);
	}

	/**
	 * 返回第一条不通过的规则的下标，都通过时为 -1。
	 */
	public int check() {
		String text = text();
		String[] regexes = rule.regex();
		for (int i = 0; i < regexes.length; i++) {
			// No message is needed because the caller gets only the index: with regexes {A, B} and
			// text that passes A but fails B, check returns 1.
			Validator.Validation validation = new Validator.Validation(regexes[i], null, rule.direction());
			if (!validation.accept(text)) {
				return i;
			}
		}
		return -1;
	}
}
