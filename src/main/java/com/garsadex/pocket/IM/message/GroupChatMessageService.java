/*
 * Wraps local queries and server sync for group chat messages. Both syncBackward overloads build a
 * BACKWARD GroupMessageSyncRequest, and dispatchSync sends it either asynchronously or blocking.
 * In both cases the caller's callback is wrapped in ReverseSaveCallback, which may record a look
 * time, reverses the returned list, passes it to GroupMessageBatchHandler and only then notifies
 * the caller. The other methods are small helpers: a local max-id lookup, a server count fetch, a
 * discuss-sync check, a sync-status refresh that broadcasts when it is done, and a filter for
 * system message types.
 */
package com.garsadex.pocket.IM.message;

import android.content.Intent;

import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupMessageDao;
import com.garsadex.pocket.IM.net.GroupMessageSyncRequest;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.SystemMessageType;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.pojo.SyncTableStatus;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ImSyncGroupType;
import com.garsadex.pocket.sync.service.SyncStatusService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class GroupChatMessageService {

	final String tag = "IMGroupChatMessageService";

	/**
	 * Returns the largest stored msgServerId for the group, or 0 when the query throws
	 * SQLException.
	 */
	public long getMaxServerId(long groupServerId) {
		long maxMsgSId = 0;
		GroupMessageDao chatMessageDao = new GroupChatMessageDao();
		try {
			maxMsgSId = chatMessageDao.queryMaxServerId(groupServerId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return maxMsgSId;
	}

	/**
	 * Asks the server for a count starting at min id 0 with count 1 and converts the Integer data
	 * to a Long result, with null becoming 0L. For example, a reply of 37 reaches the caller as
	 * 37L. Error results are passed through unchanged.
	 */
	public void fetchLatestMsgId(long groupServerId, final ResultCallback callback) {
		SyncStatusService service = new SyncStatusService();

		long minMsgSId = 0;
		int countNum = 1;
		ImProtobufNet.getGroupMessageNumAsync(groupServerId, minMsgSId, countNum, new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (!result.isError) {
					Integer totalCount = (Integer) result.data;
					if (totalCount != null) {
						CallbackResult<Long> rt = new CallbackResult<Long>();
						rt.data = (long) totalCount;
						rt.isError = false;
						callback.onResult(rt);
					} else {
						CallbackResult<Long> rt = new CallbackResult<Long>();
						rt.data = (long) 0;
						rt.isError = false;
						callback.onResult(rt);
					}
				} else {
					callback.onResult(result);
				}
			}
		});
	}

	/**
	 * Returns null when the query fails, so callers must check before iterating.
	 */
	public List<IMGroupChatMessage> getAllMessages() {
		GroupMessageDao chatMessageDao = new GroupChatMessageDao();
		List<IMGroupChatMessage> chatMessageList = null;

		try {
			chatMessageList = chatMessageDao.queryAllMessages();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return chatMessageList;
	}

	/**
	 * 从指定msgServerId开始以BACKWARD方式同步count条群消息
	 */
	public void syncBackward(long groupServerId, int count, long msgServerId, ResultCallback callback, boolean async) {
		GroupMessageSyncRequest msgRequest = new GroupMessageSyncRequest();
		msgRequest.gid = groupServerId;
		msgRequest.count = count;
		// The server id sets where the backward sync starts; the other overload sends null
		// instead.
		msgRequest.inMsgId = msgServerId;
		msgRequest.type = PB_ImSyncGroupType.BACKWARD;
		dispatchSync(callback, async, msgRequest);
	}

	/**
	 * 不指定msgServerId，以BACKWARD方式同步count条群消息
	 */
	public void syncBackward(long groupServerId, int count, ResultCallback callback, boolean async) {
		GroupMessageSyncRequest msgRequest = new GroupMessageSyncRequest();
		msgRequest.gid = groupServerId;
		msgRequest.count = count;
		// Null, not 0, is what this overload sends when there is no starting id.
		msgRequest.inMsgId = null;
		msgRequest.type = PB_ImSyncGroupType.BACKWARD;
		dispatchSync(callback, async, msgRequest);
	}

	/**
	 * The wrapper saves messages before the caller is notified. On the blocking path an
	 * IOException goes through CallbackUtils.exceptionCallback to the original callback and
	 * bypasses the wrapper, so nothing is saved.
	 */
	private void dispatchSync(ResultCallback callback, boolean async, GroupMessageSyncRequest msgRequest) {
		ReverseSaveCallback cb = new ReverseSaveCallback(callback);
		if (async) {
			ImProtobufNet.syncGroupMessagesAsync(msgRequest, cb);
		} else {
			try {
				ImProtobufNet.syncGroupMessages(msgRequest, cb);
			} catch (IOException e) {
				CallbackUtils.exceptionCallback(callback);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 同步结果回调：第一条消息的创建时间大于同步阈值时记录其查看时间，再将消息倒序后批量保存
	 */
	private class ReverseSaveCallback implements ResultCallback {
		/**
		 * The caller's callback, invoked once: after the save, or straight away on error.
		 */
		ResultCallback callback;

		ReverseSaveCallback(ResultCallback cb) {
			callback = cb;
		}

		@Override
		public <T> void onResult(CallbackResult<T> result) {
			// Errors are forwarded without touching the local store.
			if (result.isError) {
				callback.onResult(result);
				return;
			}
			List<IMGroupChatMessage> list = (List<IMGroupChatMessage>) result.list;
			if (list != null) {
				long gSId = 0;
				long lastMsgLookTime = 0;
				// Only the first element, taken before reversal, decides the look time. With a
				// threshold of 1000, a first message created at 1500 calls
				// insertOrUpdateLookTime(gid, 1500); one created at 900 writes nothing.
				if (list.size() > 0) {
					IMGroupChatMessage tmp = list.get(0);
					gSId = tmp.groupServerId;
					lastMsgLookTime = tmp.createdTime;
					SyncStatusService service = new SyncStatusService();
					if (service.getSyncThreshold() < lastMsgLookTime) {
						int insertCount = service.insertOrUpdateLookTime(gSId, lastMsgLookTime);
						// A non-positive count means no row was written; it is only logged and
						// saving continues.
						if (insertCount <= 0) {
							AppLogger.log(tag,
									" insertOrUpdate work discuss lastMsgLookTime failed, gSId = " + gSId
											+ ", lastMsgLookTime = " + lastMsgLookTime);
						}
					}
				}
				// The reversal is done in place on result.list, so the caller also receives the
				// reversed order, and the handler stores the messages in that order.
				Collections.reverse(list);
				GroupMessageBatchHandler batchHandler = new GroupMessageBatchHandler();
				batchHandler.processAll(list);
			}
			// Reached even when the list is null, so the caller is always notified.
			callback.onResult(result);
		}
	}

	// 同步工作圈讨论数据
	// 如果需要同步消息,返回 true; 否则返回false
	public boolean syncDiscussIfNeeded() {
		boolean synced = false;
		GroupMessageDao chatMessageDao = new GroupChatMessageDao();
		long lastMsgLookTime = 0;
		try {
			// If the query throws, lastMsgLookTime stays 0 and passes the next check only when the
			// threshold is 0 or less.
			lastMsgLookTime = chatMessageDao.queryLatestCreatedTime();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		SyncStatusService service = new SyncStatusService();
		// Returns true only when the latest created time reaches the threshold and
		// countSyncEntries is positive; in that case it also counts DISCUSSGROUP entries through
		// MessageCacheService.
		if (lastMsgLookTime >= service.getSyncThreshold()) {
			int syncEntries = service.countSyncEntries(lastMsgLookTime);
			if (syncEntries > 0) {
				synced = true;
				new MessageCacheService().countByType(ImListVO.ImType.DISCUSSGROUP);
			}
		}
		return synced;
	}

	/**
	 * Stores the larger of the saved column1 and the local max server id, or 0 when the group has
	 * no status row. For example, column1 50 and local max 80 stores 80; column1 90 stores 90; no
	 * row stores 0 whatever is cached locally.
	 */
	public void refreshGroupSyncStatus(long gSId) {
		SyncStatusService syncStatusService = new SyncStatusService();
		SyncTableStatus sts = syncStatusService.getSyncTableStatus(gSId);

		long maxMsgSId = new GroupChatMessageService().getMaxServerId(gSId);
		if (sts != null) {
			if (sts.column1 < maxMsgSId) {
				AppLogger.log(tag, "SyncTableStatus: gSId = " + gSId + "; sts.column1 = " + sts.column1 + " < maxMsgSId = "
						+ maxMsgSId);
			} else {
				AppLogger.log(tag, "SyncTableStatus: gSId = " + gSId + "; sts.column1 = " + sts.column1 + " >= maxMsgSId = "
						+ maxMsgSId);
				maxMsgSId = sts.column1;
			}
		} else {
			maxMsgSId = 0;
		}

		new GroupSyncStatusUpdater().updateGroupStatus(gSId, maxMsgSId);

		// The broadcast goes out only after the status update, so receivers see the new value.
		Intent imEndIntent = new Intent(BroadcastActions.ALERT_HANDLE_IM_END);
		MoaApplication.getInstance().sendBroadcast(imEndIntent);

		try {
			// Blocks the calling thread for 100 ms. An interrupt ends the wait early and is only
			// printed.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断是否为需要刷新群信息的系统消息
	 */
	public boolean isGroupChangeMessage(IMGroupChatMessage msg) {
		// True for the seven listed types; a null message or a null type gives false, and a null
		// type is logged.
		boolean needRefresh = false;
		if (msg != null) {
			SystemMessageType sysType = msg.systemMessageType;
			if (sysType == null) {
				AppLogger.log(tag, "systemMessageType = null message.serverId = " + msg.msgServerId);
			} else {
				switch (sysType) {
				case OTHER_ADD_OTHER_TO_IM_GROUP:
				case OTHER_QUIT_IM_GROUP:
				case OTHER_PUSH_I_FROM_IM_GROUP:
				case OTHER_PUSH_OTHER_FROM_IM_GROUP:
				case OTHER_DESTORY_IM_GROUP:
				case ERROR_OTHER_ADD_OTHER_TO_IM_GROUP:
				case OTHER_ADD_I_TO_IM_GROUP:
					needRefresh = true;
					break;
				default:
					break;
				}
			}
		}
		return needRefresh;
	}

}
