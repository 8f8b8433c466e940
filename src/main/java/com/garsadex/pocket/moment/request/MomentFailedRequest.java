/*
 * Sends a moment delete for one server id, and keeps a record of it when the call fails for a
 * network reason. The constructor fills the inherited action, operateType and ext fields. submit
 * passes both callback errors and an IOException from the call into onFailed, which decides by
 * error code whether a row is written.
 */
package com.garsadex.pocket.moment.request;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moment.net.MomentProtobufNet;
import com.garsadex.pocket.requestfailed.pojo.FailedRequest;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 同事圈的服务器请求（删除）：submit 发出；网络原因没发出去时存入失败请求表，等网络恢复后重发。
 */
public class MomentFailedRequest extends FailedRequest {

	private static final String TAG = "MomentFailedRequest";

	/** 同事圈的 serverId */
	public long serverId;

	public MomentFailedRequest() {
	}

	public MomentFailedRequest(int action, OperateDetailType type, Long serverId) {
		this.action = action;
		this.operateType = type;
		// A null serverId becomes 0. ext carries the same id as text (1024 becomes "1024"), and
		// that text is what a stored row keeps.
		this.serverId = serverId == null ? 0 : serverId;
		this.ext = String.valueOf(this.serverId);
	}

	public void submit() {
		// Only error results are acted on; a successful result needs nothing further here.
		ResultCallback cb = new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					onFailed(result.errorCode);
				}
			}
		};
		try {
			MomentProtobufNet.delete(serverId, cb);
		} catch (IOException e) {
			AppLogger.error(TAG, "submit failed: " + e);
			onFailed(ErrorCodes.NOT_CONNECTED);
		}
	}

	/** 只有没连上、超时、断线时留待重发；服务器的拒绝不再重发 */
	private void onFailed(int errorCode) {
		if (errorCode != ErrorCodes.NOT_CONNECTED && errorCode != ErrorCodes.TIMEOUT
				&& errorCode != ErrorCodes.CONNECTION_LOST) {
			AppLogger.info(TAG, "server refused " + action + " " + serverId + ": " + errorCode);
			return;
		}
		try {
			// A fresh FailedRequest row is written instead of this object, copying only action,
			// operateType and ext, so the server id survives only through ext.
			FailedRequest row = new FailedRequest();
			row.action = action;
			row.operateType = operateType;
			row.ext = ext;
			Dao<FailedRequest, Integer> dao = DaoProvider.getDao(FailedRequest.class);
			dao.create(row);
		} catch (SQLException e) {
			AppLogger.error(TAG, "save failed request: " + e);
		}
	}
}
