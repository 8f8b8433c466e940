/*
 * FormUtils.entityFields maps fields by this index; when a subclass and a superclass share an
 * index, the subclass field wins.
 */
package com.garsadex.pocket.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表单对象与实体之间对应的字段：index 相同的字段互相拷贝（见 EntityBean）。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EntityField {
	int index();
}
