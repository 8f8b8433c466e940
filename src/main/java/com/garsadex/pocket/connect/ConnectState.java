package com.garsadex.pocket.connect;

/**
 * 与服务器的连接状态
 */
public enum ConnectState {
	/** 未连接 */
	MOA_DISCONNECTED,
	/** 正在连接 */
	MOA_CONNECTING,
	/** 已连接 */
	MOA_CONNECTED_SUCCESS
}
