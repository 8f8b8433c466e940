/*
 * Normalizes a template's field list in place: nulls are removed through the iterator, avoiding
 * concurrent modification errors, and each kept field gets initDefaults. A null list is ignored.
 */
package com.garsadex.pocket.common.business.template;

import com.garsadex.pocket.workflow.custom.item.ItemField;

import java.util.Iterator;
import java.util.List;

/**
 * 模板字段的处理。
 */
public class TemplateFieldHelper {

	/**
	 * 从模板 JSON 解析出的字段：去掉空项，其余填上默认值（与表单定制界面相同）。
	 */
	public static void prepareFields(List<ItemField> fields) {
		if (fields == null) {
			return;
		}
		Iterator<ItemField> it = fields.iterator();
		while (it.hasNext()) {
			ItemField field = it.next();
			if (field == null) {
				it.remove();
			} else {
				field.initDefaults();
			}
		}
	}
}
