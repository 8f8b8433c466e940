package com.garsadex.pocket.login.state;

/**
 * 一次登录或票据验证的结果状态
 */
public enum LoginState {
	/** 尚未得出结果 */
	None,
	/** 失败（已经回调错误） */
	Error,
	/** 成功（已经回调结果） */
	Success
}
