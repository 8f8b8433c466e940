/*
 * Because it is @Inherited, a host subclass reuses its parent's entity class. FormUtils.bind fails
 * early when that class has no no-argument constructor.
 */
package com.garsadex.pocket.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表单界面提交时生成的实体类（FormUtils.collect 用它的无参构造新建，再按 @EntityField 的 index 填字段）。
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FormEntity {
	Class<?> value();
}
