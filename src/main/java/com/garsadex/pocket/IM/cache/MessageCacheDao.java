package com.garsadex.pocket.IM.cache;

import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.IM.pojo.MessageCache;
import com.garsadex.pocket.db.DaoProvider;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 消息列表缓存(表 t_im_message_cache)。单聊与群聊会话按serverId和是否单聊区分
 */
public class MessageCacheDao {

	public static final MessageCacheDao instance = new MessageCacheDao();

	static Dao<MessageCache, Integer> dao() throws SQLException {
		return DaoProvider.getDao(MessageCache.class);
	}

	/** 单聊类的会话类型(含订阅号) */
	public static boolean isUserType(ImType type) {
		return type == null || type == ImType.USER || type == ImType.SUBSCRIPTION_NUMBER
				|| type == ImType.SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST;
	}

	public MessageCache find(long serverId, ImType type) throws SQLException {
		QueryBuilder<MessageCache, Integer> qb = dao().queryBuilder();
		Where<MessageCache, Integer> w = qb.where();
		w.and(w.eq("server_id", serverId), w.eq("user_chat", isUserType(type)));
		return qb.queryForFirst();
	}

	public List<MessageCache> queryAll() throws SQLException {
		return dao().queryBuilder().orderBy("created_time", false).query();
	}

	/**
	 * 写入会话的最新消息。已有的草稿和未读数保留；被移除的会话只有更新的消息才重新显示
	 */
	public int saveOrUpdateCache(MessageCache cache) throws SQLException {
		cache.userChat = isUserType(cache.imType);
		MessageCache old = find(cache.serverId, cache.imType);
		if (old == null) {
			return dao().create(cache);
		}
		cache.id = old.id;
		if (cache.draftContent == null) {
			cache.draftContent = old.draftContent;
		}
		cache.unreadCount = old.unreadCount;
		if (cache.latestContent == null && cache.latestMessageSId == 0) {
			// 只有群信息、没有消息：保留原来的消息摘要
			cache.latestContent = old.latestContent;
			cache.latestMessageFromName = old.latestMessageFromName;
			cache.latestMessageSId = old.latestMessageSId;
			cache.sendStatus = old.sendStatus;
			cache.createdTime = Math.max(cache.createdTime, old.createdTime);
			cache.read = old.read;
		}
		cache.removed = old.removed && cache.latestMessageSId <= old.latestMessageSId;
		return dao().update(cache);
	}

	public int deleteByServerId(MessageCache cache) throws SQLException {
		DeleteBuilder<MessageCache, Integer> db = dao().deleteBuilder();
		Where<MessageCache, Integer> w = db.where();
		w.and(w.eq("server_id", cache.serverId), w.eq("user_chat", isUserType(cache.imType)));
		return db.delete();
	}

	/**
	 * 保存会话的草稿(空串表示清除)
	 */
	public int updateDraft(MessageCache draft) throws SQLException {
		MessageCache old = find(draft.serverId, draft.imType);
		if (old == null) {
			if (draft.draftContent == null || draft.draftContent.length() == 0) {
				return 0;
			}
			draft.userChat = isUserType(draft.imType);
			draft.createdTime = System.currentTimeMillis();
			return dao().create(draft);
		}
		old.draftContent = draft.draftContent;
		if (draft.draftContent != null && draft.draftContent.length() > 0) {
			old.removed = false;
		}
		return dao().update(old);
	}

	public int updateTeamName(long serverId, ImType type, String name, String labels) throws SQLException {
		MessageCache old = find(serverId, type);
		if (old == null) {
			return 0;
		}
		old.name = name;
		old.labels = labels;
		return dao().update(old);
	}

	public int updateUnReadCount(long serverId, ImType type, int count) throws SQLException {
		MessageCache old = find(serverId, type);
		if (old == null) {
			return 0;
		}
		old.unreadCount = count;
		return dao().update(old);
	}

	public int update(MessageCache cache) throws SQLException {
		return dao().update(cache);
	}

	public long countByType(ImType type) throws SQLException {
		QueryBuilder<MessageCache, Integer> qb = dao().queryBuilder();
		Where<MessageCache, Integer> w = qb.where();
		w.and(w.eq("im_type", type), w.eq("removed", false));
		return qb.countOf();
	}
}
