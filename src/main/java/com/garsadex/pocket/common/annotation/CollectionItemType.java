/*
 * Element type for a collection field; FormUtils.save reads only the first entry to choose the
 * Bundle method.
 */
package com.garsadex.pocket.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 集合元素的类型（Parcelable 或 Serializable），决定保存到 Bundle 的方式。
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionItemType {
	Class<?> type() default Object.class;
}
