/*
 * Fetches the other side's read positions for every local session and stores them as JSON in app
 * preferences. syncReadStatus reads the session ids from the local chat DAO and starts an async
 * request, and ReadStatusCallback converts the response into MessageSyncItem entries.
 */
package com.garsadex.pocket.IM.message;

import android.util.Log;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.vo.MessageSyncItem;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ImReadStatus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 同步对方的已读数据
 * 
 */
public class ReadStatusSyncer {
	/**
	 * Used only as the log tag when reading the session ids fails.
	 */
	private final String serviceName = "IMUserChatMessageService";

	public void syncReadStatus() {
		ChatMessageDao cmd = new ChatMessageDao();
		List<Long> results = null;
		try {
			results = cmd.getSessionIds();// 获取会话列表
		} catch (SQLException e) {
			AppLogger.log(serviceName, Log.getStackTraceString(e));
		}
		// If the session query threw, no request is sent.
		if (null != results) {
			ImProtobufNet.syncReadStatusAsync(results, new ReadStatusCallback());
		}
	}

	private class ReadStatusCallback implements ResultCallback {

		@Override
		public <T> void onResult(CallbackResult<T> result) {
			if (null != result) {
				boolean isError = result.isError;
				if (!isError) {
					@SuppressWarnings("unchecked")
					List<PB_ImReadStatus> results = (List<PB_ImReadStatus>) result.list;
					if (null != results) {
						List<MessageSyncItem> syncItems = new ArrayList<MessageSyncItem>();
						for (PB_ImReadStatus itemPb : results) {
							if (null != itemPb) {
								Long pid = itemPb.pid;
								Long readMsgId = itemPb.read_msg_id;
								// Entries missing pid or read_msg_id are dropped.
								if (null != pid && null != readMsgId) {
									MessageSyncItem item = new MessageSyncItem();
									item.pid = pid;
									item.readMsgId = readMsgId;
									syncItems.add(item);
								}
							}
						}
						// An empty result leaves the previously saved value in place instead of
						// overwriting it; error results are ignored entirely.
						if (syncItems.size() != 0) {
							MoaApplication.getInstance().getPreferences().saveString("msg_other_side_read_status", new Gson().toJson(syncItems));
						}
					}
				}
			}
		}

	}
}
