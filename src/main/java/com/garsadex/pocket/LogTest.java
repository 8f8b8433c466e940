/*
 * Debug logging helpers for packet receiving and message sync. Each one checks
 * AppLogger.isDebugEnabled first, so otherwise no message is built or written.
 */
package com.garsadex.pocket;

import com.garsadex.pocket.log.AppLogger;

import java.util.List;

/**
 * 收发与同步过程的调试日志（仅在调试日志打开时写出）
 */
public class LogTest {

	/**
	 * 接收线程取到一个包或隧道事件
	 */
	public static void logResult(String tag, int ret, boolean isLocal, int localOperType) {
		if (AppLogger.isDebugEnabled()) {
			AppLogger.d(tag, "recvPacket ret = " + ret + ", isLocal = " + isLocal + ", localOperType = " + localOperType);
		}
	}

	/**
	 * 同步到的单聊消息条数
	 */
	public static void logSyncMessageCallback(String tag, List<?> messages) {
		if (AppLogger.isDebugEnabled()) {
			// A null list is logged as 0 messages.
			AppLogger.d(tag, "sync user messages: " + (messages == null ? 0 : messages.size()));
		}
	}
}
