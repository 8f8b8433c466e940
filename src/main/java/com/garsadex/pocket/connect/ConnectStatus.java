package com.garsadex.pocket.connect;

/**
 * 会话状态：连接并通过登录或票据验证后才是 CONNECT_SUCCESS
 */
public enum ConnectStatus {
	/** 未连接 */
	DISCONNECTED,
	/** 已连接，尚未验证 */
	CONNECTED,
	/** 验证失败 */
	VERIFY_FAILED,
	/** 已连接且已验证，可以在线使用 */
	CONNECT_SUCCESS
}
