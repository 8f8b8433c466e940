/*
 * Single callback used to ask for the verification code to be sent again.
 */
package com.garsadex.pocket.mine.activity;

/**
 * 请求重新发送验证码
 */
public interface ResendListener {
	void onResend();
}
