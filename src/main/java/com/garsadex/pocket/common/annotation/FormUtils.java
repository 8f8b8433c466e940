/*
 * Drives annotation-based form handling through reflection: each host class is scanned once into a
 * cached FormSpec, which every form method reads. A form's lifecycle is bind, which records
 * @Backup text in BASELINES and runs BACKUP methods, then validate, then collect into an entity or
 * bindField from one. isChanged compares the form against the snapshot taken by bind. Values move
 * between host and entity by matching @FormField/@FormMethod order to @EntityField index.
 * saveInstanceState and restoreInstanceState walk the class hierarchy separately and key each
 * @SaveInstance field by its declaring class.
 */
package com.garsadex.pocket.common.annotation;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.pocket.common.validator.ItemValidator;
import com.garsadex.pocket.common.vo.form.FormValues;
import com.garsadex.pocket.log.AppLogger;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 按注解处理界面的字段：@SaveInstance 的字段在界面回收前存进 Bundle，重建后取回；
 * 表单界面（@FormEntity）的校验（@Validate）、收集成实体与从实体绑定（@FormField、@FormMethod），
 * 以及草稿用的备份与改动判断（@Backup、@BackupWithMethod）。
 * formId 为界面上表单的编号，现有界面都只有一张表单（0），注解的各项都属于它。
 */
public class FormUtils {

	private static final String TAG = "FormUtils";

	/** @FormMethod 的种类：BUILD 提交时给出值，ATTACH 绑定时接收值 */
	public enum EntityMethodType {
		BUILD, ATTACH
	}

	/** @BackupWithMethod 的种类：BACKUP 记下当前状态，CHECK 返回是否改过 */
	public enum BackupMethodType {
		BACKUP, CHECK
	}

	/** 各界面类的表单描述（反射结果），bind 时建好 */
	private static final Map<Class<?>, FormSpec> SPECS = new HashMap<Class<?>, FormSpec>();

	/** 各界面在 bind 时记下的 @Backup 文字 */
	private static final Map<Object, Map<String, String>> BASELINES = new WeakHashMap<Object, Map<String, String>>();

	/**
	 * 初始化表单：建好 host 的表单描述（实体类须有无参构造），并记下各备份项的当前状态，
	 * 之后 isChanged 与它比较。
	 */
	public static void bind(Object host, int formId) throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		FormSpec spec = spec(host.getClass());
		if (spec.entityClass != null) {
			// 没有无参构造时这里就报 NoSuchMethodException，而不是等到提交
			spec.entityClass.getDeclaredConstructor();
		}
		// The snapshot is taken before the BACKUP methods run, and a second bind replaces it.
		BASELINES.put(host, backupValues(host));
		for (Method m : spec.backupMethods) {
			m.invoke(host);
		}
	}

	/**
	 * 表单是否填了内容：有一个输入控件（@FormField / @Validate / @Backup 标的文字控件）的文字不为空。
	 */
	public static boolean isFilled(Object host, int formId) throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		FormSpec spec = spec(host.getClass());
		for (Field f : spec.inputFields) {
			Object view = f.get(host);
			if (isTextual(view)) {
				String text = textOf(view);
				// Whitespace-only text counts as empty, so a field holding "  " does not make the
				// form filled.
				if (text != null && text.trim().length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 按 order 校验各 @Validate 项；第一项不通过时提示它的文字（host 是 Context 时）并返回 false。
	 */
	public static boolean validate(Object host, int formId) throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		FormSpec spec = spec(host.getClass());
		// A host that implements ItemFormatter supplies the text for useFormatter items; otherwise
		// null is passed.
		ItemValidator.ItemFormatter formatter = host instanceof ItemValidator.ItemFormatter
				? (ItemValidator.ItemFormatter) host : null;
		for (Field f : spec.validateFields) {
			Validate v = f.getAnnotation(Validate.class);
			ItemValidator item = new ItemValidator(v, f.get(host), formatter);
			// A non-negative result marks a failure and indexes message; a negative result lets
			// the next item be checked.
			int failed = item.check();
			if (failed >= 0) {
				int[] messages = v.message();
				if (host instanceof Context && messages.length > 0) {
					// The index is clamped to the last message: with two messages and rule 3
					// failing, min(3, 1) picks message[1].
					int res = messages[Math.min(failed, messages.length - 1)];
					Toast.makeText((Context) host, ((Context) host).getString(res), Toast.LENGTH_SHORT).show();
				}
				AppLogger.log(TAG, "validate failed: " + f.getName());
				return false;
			}
		}
		return true;
	}

	/**
	 * 把表单收集成实体：formObject 不为 null 时填它，否则新建 @FormEntity 的实体；
	 * 各 @FormField 的值与 BUILD 方法的返回值写到实体里同 index 的 @EntityField。
	 */
	public static Object collect(Object host, Object formObject, int formId) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException, InstantiationException {
		FormSpec spec = spec(host.getClass());
		Object entity = formObject;
		if (entity == null) {
			// When bind ran first, a missing @FormEntity constructor has already failed there.
			if (spec.entityClass == null) {
				throw new IllegalStateException(host.getClass().getName() + " has no @FormEntity");
			}
			Constructor<?> c = spec.entityClass.getDeclaredConstructor();
			c.setAccessible(true);
			entity = c.newInstance();
		}
		// The lookup follows the entity's real class, so a passed formObject may be a subclass
		// with extra @EntityField fields.
		Map<Integer, Field> targets = entityFields(entity.getClass());
		for (Field f : spec.formFields) {
			FormField ff = f.getAnnotation(FormField.class);
			Object value = f.get(host);
			if (!ff.isValue()) {
				// A widget is reduced to its text or its getValue() result; isValue fields pass
				// the raw field value.
				value = formValue(value);
			}
			// A missing index yields null, which assign ignores, so form items without an entity
			// counterpart are dropped.
			assign(entity, targets.get(ff.order()), value);
		}
		// ATTACH methods are skipped here. BUILD methods run after the fields, so a BUILD value
		// can overwrite a field with the same index.
		for (Method m : spec.formMethods) {
			FormMethod fm = m.getAnnotation(FormMethod.class);
			if (fm.type() == EntityMethodType.BUILD) {
				assign(entity, targets.get(fm.order()), m.invoke(host));
			}
		}
		return entity;
	}

	/**
	 * 把实体 invoker 的值绑定到表单：@FormField 的值字段直接赋值，控件设文字（或 setValue），
	 * ATTACH 方法收到同 index 的值。
	 */
	public static void bindField(Object host, Object invoker, int formId) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, NoSuchFieldException, InvocationTargetException {
		if (invoker == null) {
			return;
		}
		FormSpec spec = spec(host.getClass());
		Map<Integer, Field> sources = entityFields(invoker.getClass());
		for (Field f : spec.formFields) {
			FormField ff = f.getAnnotation(FormField.class);
			Field source = sources.get(ff.order());
			if (source == null) {
				continue;
			}
			// A null entity value clears a TextView to empty text, but assign skips it for a
			// primitive value field.
			Object value = source.get(invoker);
			if (ff.isValue()) {
				assign(host, f, value);
			} else {
				setFormValue(f.get(host), value);
			}
		}
		for (Method m : spec.formMethods) {
			FormMethod fm = m.getAnnotation(FormMethod.class);
			Field source = sources.get(fm.order());
			// ATTACH methods receive the entity value even when that value is null.
			if (fm.type() == EntityMethodType.ATTACH && source != null) {
				m.invoke(host, source.get(invoker));
			}
		}
	}

	/**
	 * 各 @Backup 项当前的文字（字段名 -> 文字），只含能用文字表示的控件。
	 */
	public static Map<String, String> backupValues(Object host) throws IllegalAccessException {
		// LinkedHashMap keeps the backupFields order. Fields without text, such as a null field,
		// are left out rather than stored as null.
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Field f : spec(host.getClass()).backupFields) {
			Object view = f.get(host);
			if (isTextual(view)) {
				values.put(f.getName(), textOf(view));
			}
		}
		return values;
	}

	/**
	 * 把 backupValues 记下的文字放回各 @Backup 项。
	 */
	public static void restoreBackup(Object host, Map<String, String> values) throws IllegalAccessException,
			InvocationTargetException {
		for (Field f : spec(host.getClass()).backupFields) {
			// Only names present in the map are touched, so a draft saved before a field existed
			// leaves that field as it is.
			if (values.containsKey(f.getName())) {
				setFormValue(f.get(host), values.get(f.getName()));
			}
		}
	}

	/**
	 * bind 之后表单是否改过：有 @Backup 项的文字变了，或有 CHECK 方法返回 true。
	 */
	public static boolean isChanged(Object host) throws IllegalAccessException, InvocationTargetException {
		// Only fields present now are compared, and null text and a missing baseline both count as
		// "". For example, no baseline and text "abc" reports a change, while text "" does not.
		Map<String, String> baseline = BASELINES.get(host);
		Map<String, String> now = backupValues(host);
		for (Map.Entry<String, String> e : now.entrySet()) {
			String before = baseline == null ? null : baseline.get(e.getKey());
			String text = e.getValue() == null ? "" : e.getValue();
			if (!text.equals(before == null ? "" : before)) {
				return true;
			}
		}
		for (Method m : spec(host.getClass()).checkMethods) {
			Object changed = m.invoke(host);
			// Only a Boolean TRUE counts; null or any other return value is treated as unchanged.
			if (Boolean.TRUE.equals(changed)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 表单项的值：TextView 取文字，有 getValue() 的控件取它的返回值，其它原样。
	 */
	public static Object formValue(Object view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		// getMethod finds only public methods, inherited ones included. A null view yields null
		// here and is returned as it is.
		Method getter = publicMethod(view, "getValue");
		if (getter != null && getter.getParameterTypes().length == 0) {
			try {
				return getter.invoke(view);
			} catch (Exception e) {
				AppLogger.error(TAG, e);
			}
		}
		return view;
	}

	private static boolean isTextual(Object view) {
		return view instanceof TextView || publicMethod(view, "getValue") != null;
	}

	private static String textOf(Object view) {
		Object v = formValue(view);
		// String.valueOf turns non-string getValue results into text, for example Integer 5 into
		// "5"; null stays null.
		return v == null ? null : String.valueOf(v);
	}

	private static void setFormValue(Object view, Object value) throws IllegalAccessException,
			InvocationTargetException {
		if (view == null) {
			return;
		}
		if (view instanceof TextView) {
			((TextView) view).setText(value == null ? "" : String.valueOf(value));
			return;
		}
		// The first setValue that fits wins, in whatever order getMethods returns. A null value
		// needs a reference parameter; otherwise a String parameter takes String.valueOf(value).
		for (Method m : view.getClass().getMethods()) {
			if (m.getName().equals("setValue") && m.getParameterTypes().length == 1) {
				Class<?> type = m.getParameterTypes()[0];
				if (value == null ? !type.isPrimitive() : wrap(type).isInstance(value)) {
					m.invoke(view, value);
					return;
				}
				if (type == String.class) {
					m.invoke(view, String.valueOf(value));
					return;
				}
			}
		}
	}

	private static Method publicMethod(Object o, String name) {
		if (o == null) {
			return null;
		}
		try {
			return o.getClass().getMethod(name);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** 类型相容时赋值；目标是 String 时取文字；不相容的跳过 */
	private static void assign(Object target, Field dest, Object value) throws IllegalAccessException {
		if (dest == null) {
			return;
		}
		Class<?> type = dest.getType();
		// wrap lets boxed values fill primitive fields: an Integer fits an int field. A Long into
		// an int field, or null into any primitive, falls through.
		if (value == null ? !type.isPrimitive() : wrap(type).isInstance(value)) {
			dest.set(target, value);
		} else if (value != null && type == String.class) {
			dest.set(target, String.valueOf(value));
		} else {
			// Mismatches are logged and skipped rather than thrown, so one bad item does not abort
			// collect or bindField.
			AppLogger.log(TAG, "skip " + dest.getName() + ": " + (value == null ? "null" : value.getClass().getName()));
		}
	}

	/** 类 c（含父类）上标了 @EntityField 的字段，按 index；子类的优先 */
	public static Map<Integer, Field> entityFields(Class<?> c) {
		Map<Integer, Field> map = new HashMap<Integer, Field>();
		// Walks from c up to Object. The containsKey check keeps the first, most derived field for
		// each index.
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

	/** 基本类型对应的包装类；其他类型原样返回 */
	public static Class<?> wrap(Class<?> c) {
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
		// Every primitive not matched above ends here and maps to Character.
		return Character.class;
	}

	/**
	 * Synchronized so that concurrent first calls build and store a single FormSpec per class.
	 */
	private static synchronized FormSpec spec(Class<?> hostClass) {
		FormSpec spec = SPECS.get(hostClass);
		if (spec == null) {
			spec = new FormSpec(hostClass);
			SPECS.put(hostClass, spec);
		}
		return spec;
	}

	/** 一个界面类上的表单注解（含父类的），按 order 排好 */
	private static class FormSpec {
		Class<?> entityClass;
		final List<Field> formFields = new ArrayList<Field>();
		final List<Field> validateFields = new ArrayList<Field>();
		final List<Field> backupFields = new ArrayList<Field>();
		final List<Field> inputFields = new ArrayList<Field>();
		final List<Method> formMethods = new ArrayList<Method>();
		final List<Method> backupMethods = new ArrayList<Method>();
		final List<Method> checkMethods = new ArrayList<Method>();

		FormSpec(Class<?> hostClass) {
			// FormEntity is @Inherited, so getAnnotation also finds it on a superclass.
			FormEntity fe = hostClass.getAnnotation(FormEntity.class);
			entityClass = fe == null ? null : fe.value();
			for (Class<?> c = hostClass; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					FormField ff = f.getAnnotation(FormField.class);
					Validate v = f.getAnnotation(Validate.class);
					Backup b = f.getAnnotation(Backup.class);
					// Fields without any of the three annotations are neither registered nor made
					// accessible.
					if (ff == null && v == null && b == null) {
						continue;
					}
					f.setAccessible(true);
					if (ff != null) {
						formFields.add(f);
					}
					if (v != null) {
						validateFields.add(f);
					}
					if (b != null) {
						backupFields.add(f);
					}
					// inputFields holds the widgets that isFilled inspects. Value-only @FormField
					// fields are excluded unless they are also @Validate or @Backup.
					if ((ff != null && !ff.isValue()) || v != null || b != null) {
						inputFields.add(f);
					}
				}
				for (Method m : c.getDeclaredMethods()) {
					FormMethod fm = m.getAnnotation(FormMethod.class);
					BackupWithMethod bm = m.getAnnotation(BackupWithMethod.class);
					if (fm == null && bm == null) {
						continue;
					}
					m.setAccessible(true);
					if (fm != null) {
						formMethods.add(m);
					}
					if (bm != null) {
						(bm.type() == BackupMethodType.BACKUP ? backupMethods : checkMethods).add(m);
					}
				}
			}
			// Only formFields and validateFields are sorted. The backup lists and methods keep the
			// reflection scan order, with subclass members first.
			Collections.sort(formFields, new Comparator<Field>() {
				@Override
				public int compare(Field a, Field b) {
					return a.getAnnotation(FormField.class).order() - b.getAnnotation(FormField.class).order();
				}
			});
			Collections.sort(validateFields, new Comparator<Field>() {
				@Override
				public int compare(Field a, Field b) {
					return a.getAnnotation(Validate.class).order() - b.getAnnotation(Validate.class).order();
				}
			});
		}
	}

	/**
	 * 把 host（及其父类）里标了 @SaveInstance 的字段存进 out。
	 */
	public static void saveInstanceState(Object host, Bundle out) {
		// Each class in the hierarchy is scanned separately, so private superclass fields are
		// included.
		for (Class<?> c = host.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				SaveInstance s = f.getAnnotation(SaveInstance.class);
				if (s == null || Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				// Failures are logged per field, so one field that cannot be saved does not stop
				// the rest.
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
				// Absent keys are skipped, leaving those fields at their current values. save
				// stores nothing for null fields, so they are never reset to null.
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
		// Prefixing the declaring class keeps same-named fields in a class and its superclass
		// apart, for example com.x.Base.title versus com.x.Page.title.
		return c.getName() + "." + f.getName();
	}

	private static void save(Bundle out, String key, Field f, Object value, SaveInstance s) throws Exception {
		if (value == null) {
			return;
		}
		if (s.custom()) {
			Bundle b = new Bundle();
			// A custom object without onSaveInstanceState(Bundle) is not stored at all.
			Method m = findMethod(value.getClass(), "onSaveInstanceState");
			if (m != null) {
				m.invoke(value, b);
				out.putBundle(key, b);
			}
			return;
		}
		if (s.deep()) {
			Bundle b = new Bundle();
			// deep recurses into the field's object with the same rules and nests its values in a
			// child Bundle.
			saveInstanceState(value, b);
			out.putBundle(key, b);
			return;
		}
		CollectionType ct = f.getAnnotation(CollectionType.class);
		if (ct != null && value instanceof Collection) {
			// Only the first itemType entry decides. An empty array means Object, which goes the
			// Serializable route.
			Class<?> item = ct.itemType().length > 0 ? ct.itemType()[0].type() : Object.class;
			if (Parcelable.class.isAssignableFrom(item)) {
				// Collections are copied into an ArrayList because the Bundle list methods take
				// ArrayList, not arbitrary collection classes.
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
		// custom and deep restore into the object already in the field, so that object must exist
		// before restoring. A null field or a missing Bundle does nothing.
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
			// collectionClass is instantiated reflectively, so it needs an accessible no-argument
			// constructor; its elements come from the stored ArrayList.
			Collection<Object> coll = (Collection<Object>) ct.collectionClass().newInstance();
			coll.addAll((Collection<?>) value);
			value = coll;
		}
		// Without @CollectionType the value is set as the Bundle returned it, for example an
		// ArrayList for a list field.
		f.set(host, value);
	}

	private static Method findMethod(Class<?> c, String name) {
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				// getDeclaredMethod also finds private methods. The loop climbs superclasses until
				// one of them declares the method with a single Bundle parameter.
				Method m = c.getDeclaredMethod(name, Bundle.class);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// 看父类
			}
		}
		return null;
	}

	/**
	 * 收集一张表单的文字：items 为表单项的键 -> 输入控件，值去掉首尾空白。
	 */
	public static FormValues parseForm(Context context, Map<String, ? extends TextView> items, int formId) {
		FormValues values = new FormValues(formId);
		if (items != null) {
			for (Map.Entry<String, ? extends TextView> e : items.entrySet()) {
				TextView view = e.getValue();
				// Text is trimmed, and a null widget stores a null value under its key.
				values.put(e.getKey(), view == null ? null : view.getText().toString().trim());
			}
		}
		return values;
	}
}
