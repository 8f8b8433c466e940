package com.garsadex.pocket.common.annotation;

import com.garsadex.pocket.common.validator.Validator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 提交前的校验：字段的文字须整段匹配 regex 里的每一条（direction 为 NEGATIVE 时须都不匹配），
 * 第 i 条不通过时提示字符串资源 message[i]（不够时用最后一条）。各项按 order 从小到大校验。
 * 文字：useFormatter 时交给界面的 ItemValidator.ItemFormatter；useToString 时为 toString()；
 * 否则控件取文字（valueType 1）或 getValue()，其它值取 toString()。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Validate {
	String[] regex();

	int[] message();

	int order() default 0;

	Validator.Validation.Direction direction() default Validator.Validation.Direction.POSITIVE;

	boolean useToString() default false;

	boolean useFormatter() default false;

	int valueType() default 0;
}
