package com.garsadex.pocket.IM.message;

import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.pojo.MessageCache;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;

import java.sql.SQLException;
import java.util.List;

/**
 * 维护消息列表缓存：新消息写入会话，移除、刷新会话
 */
public class MessageCacheService {

	private static final String TAG = "MessageCacheService";

	private final MessageCacheDao dao = MessageCacheDao.instance;

	/**
	 * 把单聊消息写入它的会话。返回true表示该消息不能显示在消息列表中(无法生成摘要)，调用方不再广播它
	 */
	public boolean shouldCache(IMUserChatMessage message) {
		MessageCache cache = new EntityConvert().toUserMessageCache(message);
		if (cache == null) {
			return true;
		}
		try {
			dao.saveOrUpdateCache(cache);
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
		}
		return false;
	}

	/**
	 * 从消息列表移除会话，其消息标为已读；有更新的消息时会话重新出现
	 */
	public void removeConversation(ImListVO item) {
		if (item == null) {
			return;
		}
		try {
			MessageCache cache = dao.find(item.id, item.imType);
			if (cache != null) {
				cache.removed = true;
				cache.unreadCount = 0;
				dao.update(cache);
			}
			if (MessageCacheDao.isUserType(item.imType)) {
				ChatMessageDao.INSTANCE.markAllRead(item.id);
			} else {
				GroupChatMessageDao.GroupMessageCounter.deleteGroup(item.id);
			}
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
		}
	}

	/**
	 * 移除讨论组的会话
	 */
	public void removeDiscussion(Group group) {
		if (group == null) {
			return;
		}
		ImListVO item = new ImListVO();
		item.id = group.serverId;
		item.imType = ImType.DISCUSSGROUP;
		removeConversation(item);
	}

	/**
	 * 移除订阅号会话，clearUnread时同时清零其未读数
	 */
	public void removeSubscription(ImListVO item, boolean clearUnread) {
		removeConversation(item);
		if (clearUnread && item != null) {
			try {
				dao.updateUnReadCount(item.id, item.imType, 0);
			} catch (SQLException e) {
				AppLogger.log(TAG, e);
			}
		}
	}

	/**
	 * 群已解散或已退出：删掉它的会话缓存
	 */
	public void removeGroupCache(Group group) {
		if (group == null) {
			return;
		}
		try {
			MessageCache cache = new MessageCache();
			cache.serverId = group.serverId;
			cache.imType = ImType.GROUP;
			dao.deleteByServerId(cache);
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
		}
	}

	/**
	 * 群信息变化后刷新会话的名称和头像；本地已没有该群(或已删除)时删掉会话
	 */
	public void refreshGroupCache(Group group) {
		if (group == null) {
			return;
		}
		Group local = new GroupService().getGroup(group.serverId);
		if (local == null || local.isDelete == IsDelete.YES) {
			removeGroupCache(group);
			return;
		}
		try {
			MessageCache cache = new EntityConvert().groupToMessageCache(local);
			if (dao.find(cache.serverId, cache.imType) != null) {
				dao.updateTeamName(cache.serverId, cache.imType, cache.name, cache.labels);
			}
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
		}
	}

	/**
	 * 按订阅号最新的消息重建它的会话；没有消息时删掉会话
	 */
	public void refreshSubscriptionById(long serverId) {
		try {
			List<IMUserChatMessage> latest = ChatMessageDao.INSTANCE.queryUserMessages(serverId, 0, 1);
			MessageCache cache = latest.isEmpty() ? null : new EntityConvert().toUserMessageCache(latest.get(0));
			if (cache == null) {
				MessageCache key = new MessageCache();
				key.serverId = serverId;
				key.imType = ImType.SUBSCRIPTION_NUMBER;
				dao.deleteByServerId(key);
			} else {
				dao.saveOrUpdateCache(cache);
			}
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
		}
	}

	/**
	 * 某类会话在列表中的个数
	 */
	public int countByType(ImType type) {
		try {
			return (int) dao.countByType(type);
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
			return 0;
		}
	}
}
