/*
 * Sends one group message on the calling thread. The message is marked as sending and as the
 * user's own, and its group is filled in if missing. Then onStart fires, and ChatMessageSender's
 * result is turned into one success or failure event.
 */
package com.garsadex.pocket.IM.activity.refact.sender;

import com.garsadex.pocket.IM.message.ChatMessageSender;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;

import java.sql.SQLException;

/**
 * 发送一条群聊消息（IM_POST_GROUP_MSG）：ChatMessageSender 负责保存、发送与记录结果，这里把结果转成
 * {@link ImStateCallback} 的事件。在调用线程上阻塞执行
 */
public class GroupMessageSender {

	/**
	 * @return 发送结束时消息的状态
	 */
	public SendStatus send(GroupMsgRequest request, final ImStateCallback callback) {
		final IMGroupChatMessage message = request != null ? request.message : null;
		if (message == null) {
			return SendStatus.FAILURE;
		}
		message.sendStatus = SendStatus.SENDING;
		message.selfMessage = true;
		if (message.group == null) {
			// 从本地存储读回的消息(重发)只有群的serverId，发送要带上群
			try {
				// On an SQLException the group stays null and sending still goes ahead.
				message.group = GroupManager.dao.getGroup(message.groupServerId);
			} catch (SQLException e) {
				AppLogger.log("GroupMessageSender", e);
			}
		}
		if (callback != null) {
			callback.onStart(message);
		}
		new ChatMessageSender().sendMessage(request, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					message.sendStatus = SendStatus.FAILURE;
				}
				if (callback != null) {
					// Success is reported only when ChatMessageSender has set SUCCESS. Any other
					// status, including one still at SENDING, goes to onSendFailed.
					if (message.sendStatus == SendStatus.SUCCESS) {
						callback.onSendSuccess(message);
					} else {
						callback.onSendFailed(message);
					}
				}
			}
		});
		// This is the status as it stands when sendMessage returns; it is FAILURE if the result
		// has already come back as an error.
		return message.sendStatus;
	}
}
