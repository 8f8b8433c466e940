/*
 * Collects one form's entries under an id. The LinkedHashMap keeps keys in the order they were
 * first put, and putting an existing key replaces its value.
 */
package com.garsadex.pocket.common.vo.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一张表单填好的值：表单项的键 -> 去掉首尾空白的文字（FormUtils.parseForm 收集）。
 */
public class FormValues {

	private final int formId;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public FormValues(int formId) {
		this.formId = formId;
	}

	public int getFormId() {
		return formId;
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	/** 键的值，没有这一项时为 null */
	public String get(String key) {
		return values.get(key);
	}
}
