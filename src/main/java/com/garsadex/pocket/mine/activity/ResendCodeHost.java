package com.garsadex.pocket.mine.activity;

/**
 * 验证码重发的计时状态
 */
public interface ResendCodeHost {
	/** 现在能否重发 */
	boolean canResend();

	/** 还要等待的秒数 */
	int getResendSeconds();
}
