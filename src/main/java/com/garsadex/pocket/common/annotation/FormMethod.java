/*
 * Runtime method marker collected by FormSpec. These methods are not sorted, and order only picks
 * the entity field that has the same index.
 */
package com.garsadex.pocket.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表单的一项由方法给出：BUILD 方法（无参）的返回值在提交时写到实体的 @EntityField(index = order)，
 * ATTACH 方法（一个参数）在绑定时收到实体里该项的值。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FormMethod {
	int order();

	FormUtils.EntityMethodType type();
}
