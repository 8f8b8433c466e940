package com.garsadex.pocket.IM.message;

import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.net.ImSyncRequest;
import com.garsadex.pocket.common.pojo.SyncTableStatus;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.sync.service.SyncStatusService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 单聊与各群的同步位置：只向前推进
 */
public class GroupSyncStatusUpdater {

	private static final String TAG = "GroupSyncStatusUpdater";

	/**
	 * 单聊同步位置推进到msgServerId(比已记录的小时不变)
	 */
	public static void updateStatus(long msgServerId) {
		SyncStatusService service = new SyncStatusService();
		SyncTableStatus status = service.getSyncStatus();
		if (status == null || status.column1 < msgServerId) {
			service.updateLastSyncId(msgServerId);
		}
	}

	/**
	 * 群的同步位置推进到msgServerId(比已记录的小时不变)
	 */
	public static void updateGroupStatus(long groupServerId, long msgServerId) {
		SyncStatusService service = new SyncStatusService();
		SyncTableStatus status = service.getSyncTableStatus(groupServerId);
		if (status == null || status.column1 < msgServerId) {
			service.updateSyncStatus(groupServerId, msgServerId);
		}
	}

	/**
	 * 单聊已同步到的消息id，没有记录时为0
	 */
	public long getSyncId() {
		SyncTableStatus status = new SyncStatusService().getSyncStatus();
		return status != null ? status.column1 : 0;
	}

	/**
	 * 各群已同步到的位置：取同步记录与本地已保存消息中较大的一个。groupServerIds为null时取全部有消息的群
	 */
	public List<ImSyncRequest.ImGroupSyncInfo> buildSyncList(Collection<Long> groupServerIds) {
		List<ImSyncRequest.ImGroupSyncInfo> list = new ArrayList<ImSyncRequest.ImGroupSyncInfo>();
		try {
			SyncStatusService service = new SyncStatusService();
			for (Map.Entry<Long, Long> e : GroupChatMessageDao.GroupMessageCounter.queryMaxServerIds().entrySet()) {
				if (groupServerIds != null && !groupServerIds.contains(e.getKey())) {
					continue;
				}
				ImSyncRequest.ImGroupSyncInfo info = new ImSyncRequest.ImGroupSyncInfo();
				info.gid = e.getKey();
				SyncTableStatus status = service.getSyncTableStatus(info.gid);
				info.inMsgId = Math.max(e.getValue(), status != null ? status.column1 : 0);
				list.add(info);
			}
		} catch (Exception e) {
			AppLogger.log(TAG, e);
		}
		return list;
	}
}
