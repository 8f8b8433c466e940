/*
 * Receives one page of a full message sync and keeps its user and group lists in public fields. It
 * saves each non-empty list and sets hasMore, so a caller that loops on the sync knows whether to
 * request another page. A page where both lists are null or empty ends the loop, and any message
 * in either list asks for more. clearPendingMessages empties the kept lists between pages.
 */
package com.garsadex.pocket.IM.sync;

import com.garsadex.pocket.IM.message.GroupMessageBatchHandler;
import com.garsadex.pocket.IM.message.UserChatMessageSaver;
import com.garsadex.pocket.IM.net.SyncAllResult;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.LogTest;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;

import java.util.List;

public class SyncMessageCallback implements ResultCallback {

	private final String tag = "SyncAllMessageCallback";
	public List<IMUserChatMessage> userMessages;
	public List<IMGroupChatMessage> groupMessages;
	/**
	 * Starts false, so a caller that checks it before any result arrives does not keep pulling.
	 */
	public boolean hasMore = false;

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		// On a null or failed result hasMore is cleared so the caller stops pulling; the
		// other fields keep their values from the previous call.
		if (result == null || result.isError) {
			hasMore = false;
			AppLogger.log(tag, "SyncAllMessageCallback: info is null ");
		} else {
			@SuppressWarnings("unchecked")
			SyncAllResult info = (SyncAllResult) result.data;
			// A successful result with null data changes nothing, so hasMore and both lists keep
			// their earlier values.
			if (info != null) {
				List<IMUserChatMessage> userList = info.userMessages;
				List<IMGroupChatMessage> groupList = info.groupMessages;
				/* 打印log */
				LogTest.logSyncMessageCallback(tag, userList);
				// The fields hold the same list objects that were saved, so clearPendingMessages
				// empties the result's own lists.
				userMessages = userList;
				groupMessages = groupList;
				/* 保存到本地 */
				if (userList != null && userList.size() > 0) {
					saveUserMessages(userList);
				}

				if (groupList != null && groupList.size() > 0) {
					saveGroupMessages(groupList);
				}

				// For example, 3 user messages with a null group list gives hasMore true, while
				// two empty lists give false.
				if ((userList == null || userList.size() == 0) && (groupList == null || groupList.size() == 0)) {
					// 如果返回消息条数为0，则结束拉取
					hasMore = false;
					AppLogger.log(tag, "pull IM success !");
				} else {
					// 如果返回消息条数不为0，继续拉取
					hasMore = true;
					AppLogger.log(tag, "continue pull IM Message !");
				}
			}
		}
	}

	private void saveGroupMessages(List<IMGroupChatMessage> imGroupChatMessages) {
		// 保存
		new GroupMessageBatchHandler().processAll(imGroupChatMessages);
	}

	private void saveUserMessages(List<IMUserChatMessage> imUserChatMessages) {
		new UserChatMessageSaver().processAll(imUserChatMessages);
	}

	/**
	 * 清空本次拉取到的消息列表
	 */
	public void clearPendingMessages() {
		// Null lists are skipped, and the fields stay pointing at the now-empty lists instead of
		// being reset to null.
		if (groupMessages != null) {
			groupMessages.clear();
		}
		if (userMessages != null) {
			userMessages.clear();
		}
	}
}
