package com.garsadex.pocket.login.protocol;

import com.garsadex.pocket.roster.pojo.PidType;

public class LoginResponse {

	public int code; //登录错误码
	public String message; //登录状态描述
	public long serverTime; //服务器时间戳
	public long userId;// 用户ID (pid)
	public long deviceId;// 企业ID (did)，票据验证时与 pid 一起发送
	public long lastLoginTime; //上一次登录时间时间戳
	public boolean isNewUser; //是否是新用户
	/**
	 * Assigning an array here shares it, so later writes to it show here.
	 */
	public byte[] sessionKey; // 会话标识信息
	public WebLoginState webState; //Web 状态
	public PidType pidType; //登录后的用户所在pid类型
}
