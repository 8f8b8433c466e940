package com.garsadex.pocket.common.pojo;

import com.garsadex.pocket.common.annotation.EntityField;
import com.garsadex.pocket.log.AppLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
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
		Map<Integer, Field> targets = indexed(to.getClass());
		for (Map.Entry<Integer, Field> e : indexed(from.getClass()).entrySet()) {
			Field dest = targets.get(e.getKey());
			if (dest == null) {
				continue;
			}
			try {
				Object value = e.getValue().get(from);
				Class<?> type = dest.getType();
				if (value == null ? !type.isPrimitive() : wrap(type).isInstance(value)) {
					dest.set(to, value);
				}
			} catch (IllegalAccessException ex) {
				AppLogger.error("EntityBean", ex);
			}
		}
	}

	private static Map<Integer, Field> indexed(Class<?> c) {
		Map<Integer, Field> map = new HashMap<Integer, Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				EntityField ef = f.getAnnotation(EntityField.class);
				if (ef != null && !map.containsKey(ef.index())) {
					f.setAccessible(true);
					map.put(ef.index(), f);
				}
			}
		}
		return map;
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		if (c == int.class) {
			return Integer.class;
		}
		if (c == long.class) {
			return Long.class;
		}
		if (c == boolean.class) {
			return Boolean.class;
		}
		if (c == double.class) {
			return Double.class;
		}
		if (c == float.class) {
			return Float.class;
		}
		if (c == short.class) {
			return Short.class;
		}
		if (c == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}
}
