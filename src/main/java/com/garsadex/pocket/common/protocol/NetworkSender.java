/*
 * Static entry points onto ConnectManager's singleton. send and sendWithTimeout always wait for a
 * reply. sendPacket waits only when it is given a MoaResult, skips module 0 entirely, and falls
 * back to the default timeout. recvPacket polls for one incoming packet for at most a second at a
 * time.
 */
package com.garsadex.pocket.common.protocol;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.connect.ConnectManager;

/**
 * 向服务器发送请求、接收推送。在工作线程中调用：发送会阻塞到应答到达或超时。
 * 返回 0 为成功，否则为错误码（应答头里的结果码，或 ErrorCodes 中的传输错误）。
 */
public class NetworkSender {

	/** 未指定超时时的等待秒数 */
	public static final int DEFAULT_TIMEOUT = 30;

	/** recvPacket 每次最多等待的毫秒数，便于接收线程检查是否应当退出 */
	private static final long RECV_WAIT_MS = 1000;

	public static int send(short module, int action, byte[] body, MoaResult result) {
		return sendWithTimeout(module, action, body, result, DEFAULT_TIMEOUT);
	}

	public static int sendWithTimeout(short module, int action, byte[] body, MoaResult result, int timeoutSec) {
		return ConnectManager.getInstance().send(module, action, body, result, timeoutSec, true);
	}

	/**
	 * 发出一个包。module 为 0 时是对本地隧道事件 localOper 的确认，不发往服务器；
	 * result 为 null 时只发送、不等待应答。
	 */
	public static int sendPacket(short module, int action, byte[] body, MoaResult result, int timeoutSec,
			int localOper) {
		// Returns success without touching the connection, so acknowledging a local tunnel event
		// cannot fail.
		if (module == 0) {
			return 0;
		}
		// A timeout of zero or below becomes 30 seconds. For example, -1 waits 30 seconds and 5
		// waits 5.
		int timeout = timeoutSec > 0 ? timeoutSec : DEFAULT_TIMEOUT;
		return ConnectManager.getInstance().send(module, action, body, result, timeout, result != null);
	}

	/**
	 * 取出一个服务端推送或本地隧道事件，最多等待一秒；取到返回 0
	 */
	public static int recvPacket(MoaResult result) {
		return ConnectManager.getInstance().receive(result, RECV_WAIT_MS);
	}
}
