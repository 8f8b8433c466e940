/*
 * Marks a collection field for @SaveInstance: save picks the Bundle method from itemType, and
 * restore rebuilds collectionClass through its no-argument constructor.
 */
package com.garsadex.pocket.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 集合字段的具体集合类与元素类型，恢复时按它重建集合。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CollectionType {
	Class<?> collectionClass();

	CollectionItemType[] itemType();
}
