package com.garsadex.pocket.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表单的一项：提交时它的值写到实体里 @EntityField(index = order) 的字段，绑定时反过来。
 * isValue 为 true 时取字段本身的值；否则字段是个控件，取它的文字（TextView）或 getValue()。
 * viewType / valueType 标明控件与值的种类（1 为文字）。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FormField {
	int order();

	boolean isValue() default false;

	int viewType() default 0;

	int valueType() default 0;
}
