package com.garsadex.pocket.common.annotation;

import android.os.Bundle;
import android.os.Parcelable;

import com.garsadex.pocket.log.AppLogger;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 按注解处理界面的字段：@SaveInstance 的字段在界面回收前存进 Bundle，重建后取回。
 */
public class FormUtils {

	private static final String TAG = "FormUtils";

	/**
	 * 把 host（及其父类）里标了 @SaveInstance 的字段存进 out。
	 */
	public static void saveInstanceState(Object host, Bundle out) {
		for (Class<?> c = host.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				SaveInstance s = f.getAnnotation(SaveInstance.class);
				if (s == null || Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				try {
					f.setAccessible(true);
					save(out, key(c, f), f, f.get(host), s);
				} catch (Exception e) {
					AppLogger.error(TAG, e);
				}
			}
		}
	}

	/**
	 * 从 in 取回 host 里标了 @SaveInstance 的字段。
	 */
	public static void restoreInstanceState(Object host, Bundle in) {
		for (Class<?> c = host.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				SaveInstance s = f.getAnnotation(SaveInstance.class);
				String key = key(c, f);
				if (s == null || Modifier.isStatic(f.getModifiers()) || !in.containsKey(key)) {
					continue;
				}
				try {
					f.setAccessible(true);
					restore(host, in, key, f, s);
				} catch (Exception e) {
					AppLogger.error(TAG, e);
				}
			}
		}
	}

	private static String key(Class<?> c, Field f) {
		return c.getName() + "." + f.getName();
	}

	private static void save(Bundle out, String key, Field f, Object value, SaveInstance s) throws Exception {
		if (value == null) {
			return;
		}
		if (s.custom()) {
			Bundle b = new Bundle();
			Method m = findMethod(value.getClass(), "onSaveInstanceState");
			if (m != null) {
				m.invoke(value, b);
				out.putBundle(key, b);
			}
			return;
		}
		if (s.deep()) {
			Bundle b = new Bundle();
			saveInstanceState(value, b);
			out.putBundle(key, b);
			return;
		}
		CollectionType ct = f.getAnnotation(CollectionType.class);
		if (ct != null && value instanceof Collection) {
			Class<?> item = ct.itemType().length > 0 ? ct.itemType()[0].type() : Object.class;
			if (Parcelable.class.isAssignableFrom(item)) {
				out.putParcelableArrayList(key, new ArrayList<Parcelable>((Collection<Parcelable>) value));
			} else {
				out.putSerializable(key, new ArrayList<Object>((Collection<?>) value));
			}
		} else if (value instanceof Parcelable) {
			out.putParcelable(key, (Parcelable) value);
		} else if (value instanceof Serializable) {
			// 基本类型的包装类、String 都是 Serializable
			out.putSerializable(key, (Serializable) value);
		} else {
			AppLogger.log(TAG, "cannot save field " + key);
		}
	}

	private static void restore(Object host, Bundle in, String key, Field f, SaveInstance s) throws Exception {
		if (s.custom() || s.deep()) {
			Object target = f.get(host);
			Bundle b = in.getBundle(key);
			if (target == null || b == null) {
				return;
			}
			if (s.custom()) {
				Method m = findMethod(target.getClass(), "onRestoreInstanceState");
				if (m != null) {
					m.invoke(target, b);
				}
			} else {
				restoreInstanceState(target, b);
			}
			return;
		}
		Object value = in.get(key);
		CollectionType ct = f.getAnnotation(CollectionType.class);
		if (ct != null && value instanceof Collection) {
			Collection<Object> coll = (Collection<Object>) ct.collectionClass().newInstance();
			coll.addAll((Collection<?>) value);
			value = coll;
		}
		f.set(host, value);
	}

	private static Method findMethod(Class<?> c, String name) {
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, Bundle.class);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// 看父类
			}
		}
		return null;
	}
}
