/*
 * Runtime field marker read by FormUtils.saveInstanceState and restoreInstanceState. custom is
 * checked before deep, and both restore into the existing field object rather than replacing it.
 */
package com.garsadex.pocket.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 界面被系统回收前要保存、重建后要恢复的字段（见 FormUtils）。
 * custom：字段对象自己保存/恢复（它的 onSaveInstanceState(Bundle) / onRestoreInstanceState(Bundle)）；
 * deep：保存字段对象里同样标注的字段。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SaveInstance {
	boolean custom() default false;

	boolean deep() default false;
}
