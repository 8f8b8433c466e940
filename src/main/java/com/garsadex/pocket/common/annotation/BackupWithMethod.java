/*
 * Marks host methods for draft tracking: FormUtils.bind runs every BACKUP method to snapshot
 * non-text state, and isChanged asks every CHECK method.
 */
package com.garsadex.pocket.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 无法用文字记录的状态由界面自己备份：BACKUP 方法在表单初始化时记下当前状态，
 * CHECK 方法返回状态是否已改变。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BackupWithMethod {
	FormUtils.BackupMethodType type();
}
