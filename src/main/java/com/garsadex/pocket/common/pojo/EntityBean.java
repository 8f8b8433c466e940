/*
 * Copies values between a form object and an entity. It matches the integer keys of the two maps
 * that FormUtils.entityFields returns for the source and target classes. writeTo and readFrom only
 * choose the direction. Keys present on only one side are skipped.
 */
package com.garsadex.pocket.common.pojo;

import com.garsadex.pocket.common.annotation.FormUtils;
import com.garsadex.pocket.log.AppLogger;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 表单对象的基类：标了 @EntityField 的字段按 index 与实体里同 index 的字段互相拷贝（类型不兼容的跳过）。
 */
public class EntityBean {

	/**
	 * 把本对象的字段写到实体 target。
	 */
	public void writeTo(Object target) {
		copy(this, target);
	}

	/**
	 * 从实体 source 读出字段到本对象。
	 */
	public void readFrom(Object source) {
		copy(source, this);
	}

	private static void copy(Object from, Object to) {
		Map<Integer, Field> targets = FormUtils.entityFields(to.getClass());
		for (Map.Entry<Integer, Field> e : FormUtils.entityFields(from.getClass()).entrySet()) {
			Field dest = targets.get(e.getKey());
			if (dest == null) {
				continue;
			}
			try {
				Object value = e.getValue().get(from);
				Class<?> type = dest.getType();
				// A null is copied only into a reference-typed field, because setting a primitive
				// field to null would throw. A non-null value is copied only when it is an
				// instance of the class FormUtils.wrap returns for the field's type. Anything else
				// is skipped without a log.
				if (value == null ? !type.isPrimitive() : FormUtils.wrap(type).isInstance(value)) {
					dest.set(to, value);
				}
			} catch (IllegalAccessException ex) {
				AppLogger.error("EntityBean", ex);
			}
		}
	}
}
