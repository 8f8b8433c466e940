/*
 * Keeps verification and session status in static fields, so every short-lived instance shares
 * them. ConnectManager reports disconnects and received replies, and login code reports
 * verification results. The getters check ConnectManager's live socket first, so a dropped link
 * reads as disconnected even before onDisconnected runs.
 */
package com.garsadex.pocket.connect;

/**
 * 连接与验证状态的记录。各处随用随建（new ConnectStatusRecorder()），所以状态都是静态的。
 */
public class ConnectStatusRecorder {

	/**
	 * 当前连接上是否已通过登录或票据验证；断开后清除
	 */
	public static class VerifyStatus {

		public static final VerifyStatus instance = new VerifyStatus();

		private volatile boolean verified;
		/** 本进程里验证过 */
		private volatile boolean once;

		public boolean isVerified() {
			return verified;
		}

		/**
		 * 验证过的连接断开后还没有重新验证：新连接上的请求要先用保存的票据重新登录
		 */
		public boolean isLost() {
			return once && !verified;
		}

		void set(boolean v) {
			verified = v;
			// once can only turn true, so after the first verification isLost is true whenever
			// verified is false.
			once |= v;
		}
	}

	private static volatile ConnectStatus status = ConnectStatus.DISCONNECTED;

	/**
	 * 连接状态，以 ConnectManager 的实际连接为准
	 */
	public ConnectState getState() {
		ConnectManager cm = ConnectManager.getInstance();
		if (cm.isConnected()) {
			return ConnectState.MOA_CONNECTED_SUCCESS;
		}
		// With no socket, a running reconnect shows as CONNECTING and anything else as
		// DISCONNECTED.
		return cm.getConnectState() == ConnectManager.STATE_CONNECTING ? ConnectState.MOA_CONNECTING
				: ConnectState.MOA_DISCONNECTED;
	}

	public ConnectStatus getStatus() {
		if (!ConnectManager.getInstance().isConnected()) {
			return ConnectStatus.DISCONNECTED;
		}
		return status;
	}

	public void reconnect() {
		ConnectManager cm = ConnectManager.getInstance();
		if (!cm.isConnected()) {
			cm.connect();
		}
	}

	public void onDisconnected() {
		VerifyStatus.instance.set(false);
		status = ConnectStatus.DISCONNECTED;
	}

	public void onDataReceived() {
		// A reply only raises DISCONNECTED to CONNECTED; it never lowers a verified or failed
		// state.
		if (status == ConnectStatus.DISCONNECTED) {
			status = ConnectStatus.CONNECTED;
		}
	}

	public void onVerifySuccess() {
		VerifyStatus.instance.set(true);
		status = ConnectStatus.CONNECT_SUCCESS;
	}

	public void onVerifyFailed() {
		VerifyStatus.instance.set(false);
		status = ConnectStatus.VERIFY_FAILED;
	}

	public void onLoginSuccess() {
		onVerifySuccess();
	}
}
