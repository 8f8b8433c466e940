/*
 * When a callback is set, Validator.validate calls exactly one of these methods per run.
 */
package com.garsadex.pocket.common.validator;

/**
 * 校验结果：全部规则通过时 onValid（带被校验的文字），否则 onInvalid（第一条不通过的规则的提示）
 */
public interface ValidationCallback {

	void onValid(String text);

	void onInvalid(String errText);
}
