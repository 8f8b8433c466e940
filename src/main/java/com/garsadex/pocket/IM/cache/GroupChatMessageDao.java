package com.garsadex.pocket.IM.cache;

import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.GroupMsgResult;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.log.AppLogger;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 群聊消息的本地存储(表 t_im_group_message)，群的未读计数由未读消息得出
 */
public class GroupChatMessageDao extends ChatMessageStore<IMGroupChatMessage> implements GroupMessageDao {

	private static final String TAG = "GroupChatMessageDao";

	public static final GroupChatMessageDao GroupMessageCounter = new GroupChatMessageDao();

	public static final GroupChatMessageDao INSTANCE = GroupMessageCounter;

	public GroupChatMessageDao() {
		super(IMGroupChatMessage.class);
	}

	@Override
	IMGroupChatMessage load(IMGroupChatMessage m) {
		if (m != null) {
			m.afterLoad();
			m.from = ChatMessageDao.known(m.from);
		}
		return m;
	}

	/**
	 * 每个群最新的一条消息(未删除的，按聊天界面的顺序：排序值，相同时本地id，排在最后的那条)
	 */
	public List<IMGroupChatMessage> queryLatestMessages() throws SQLException {
		GenericRawResults<String[]> rows = dao().queryRaw(
				"SELECT group_server_id, id FROM t_im_group_message WHERE (is_delete IS NULL OR is_delete <> 'YES') ORDER BY order_by, id");
		return latestOf(rows);
	}

	private long maxOf(String column, Long groupServerId) throws SQLException {
		String sql = "SELECT MAX(" + column + ") FROM t_im_group_message";
		String[] rows;
		if (groupServerId == null) {
			rows = dao().queryRaw(sql).getFirstResult();
		} else {
			rows = dao().queryRaw(sql + " WHERE group_server_id = ?", String.valueOf(groupServerId)).getFirstResult();
		}
		return rows == null || rows[0] == null ? 0 : Long.parseLong(rows[0]);
	}

	/**
	 * 本地id大于0且存在时更新；本地id为0时按服务器消息id找已存的那条更新(推送与漫游同时保存同一条)，否则新增。返回本地id，失败返回-1
	 */
	public int saveGroupChat(IMGroupChatMessage message) throws SQLException {
		// 查找和新增一步完成(漫游的批量保存在事务前先取同一把锁)
		synchronized (GroupChatMessageDao.class) {
			IMGroupChatMessage stored = message.id == 0 && message.msgServerId > 0 ? queryByServerId(message.msgServerId, message.groupServerId) : null;
			if (stored != null) {
				message.id = stored.id;
			}
			if (message.id > 0 && queryById(message.id) != null) {
				return update(message) > 0 ? message.id : -1;
			}
			return insertMessage(message);
		}
	}

	/**
	 * 发送前保存：状态为发送中
	 */
	public void saveMessage(GroupMsgRequest request) {
		IMGroupChatMessage message = request.message;
		if (message == null) {
			return;
		}
		message.sendStatus = SendStatus.SENDING;
		try {
			saveGroupChat(message);
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
		}
	}

	public void markSendFailed(IMGroupChatMessage message) throws SQLException {
		message.sendStatus = SendStatus.FAILURE;
		if (message.id > 0) {
			update(message);
		}
	}

	public IMGroupChatMessage queryByServerId(long msgServerId, long groupServerId) throws SQLException {
		QueryBuilder<IMGroupChatMessage, Integer> qb = dao().queryBuilder();
		Where<IMGroupChatMessage, Integer> w = qb.where();
		w.and(w.eq("msg_server_id", msgServerId), w.eq("group_server_id", groupServerId));
		return first(qb);
	}

	public IMGroupChatMessage queryBySendToServerId(long sendToServerId) throws SQLException {
		QueryBuilder<IMGroupChatMessage, Integer> qb = dao().queryBuilder();
		qb.where().eq("send_to_server_id", sendToServerId);
		return first(qb);
	}

	@Override
	public List<IMGroupChatMessage> queryAllMessages() throws SQLException {
		return loaded(dao().queryBuilder().orderBy("order_by", true).query());
	}

	/**
	 * 每个群已保存的最大服务器消息id(群serverId → 消息id)
	 */
	public Map<Long, Long> queryMaxServerIds() throws SQLException {
		Map<Long, Long> result = new LinkedHashMap<Long, Long>();
		GenericRawResults<String[]> rows = dao().queryRaw(
				"SELECT group_server_id, MAX(msg_server_id) FROM t_im_group_message GROUP BY group_server_id");
		for (String[] row : rows.getResults()) {
			if (row[0] != null && row[1] != null) {
				result.put(Long.valueOf(row[0]), Long.valueOf(row[1]));
			}
		}
		return result;
	}

	/**
	 * 群里新发消息的排序值：取最新一条的(相同时按本地id排在它后面，不会越过之后收到的消息)，发送成功后取服务端消息id
	 */
	public long queryOrderBy(long groupServerId) throws SQLException {
		return maxOf("order_by", groupServerId);
	}

	@Override
	public long queryMaxServerId(long groupServerId) throws SQLException {
		return maxOf("msg_server_id", groupServerId);
	}

	@Override
	public long queryLatestServerId() throws SQLException {
		return maxOf("msg_server_id", null);
	}

	@Override
	public long queryLatestCreatedTime() throws SQLException {
		return maxOf("created_time", null);
	}

	@Override
	public long getUnreadCount(long groupServerId) throws SQLException {
		QueryBuilder<IMGroupChatMessage, Integer> qb = dao().queryBuilder();
		Where<IMGroupChatMessage, Integer> w = qb.where();
		w.and(w.eq("group_server_id", groupServerId), w.eq("is_read", false), w.eq("self_message", false));
		return qb.countOf();
	}

	/** 清零一个群的未读计数 */
	public int deleteGroup(long groupServerId) throws SQLException {
		UpdateBuilder<IMGroupChatMessage, Integer> ub = dao().updateBuilder();
		ub.updateColumnValue("is_read", true);
		Where<IMGroupChatMessage, Integer> w = ub.where();
		w.and(w.eq("group_server_id", groupServerId), w.eq("is_read", false));
		return ub.update();
	}

	@Override
	public int deleteGroups(Set<Long> groupServerIds) throws SQLException {
		if (groupServerIds == null || groupServerIds.isEmpty()) {
			return 0;
		}
		UpdateBuilder<IMGroupChatMessage, Integer> ub = dao().updateBuilder();
		ub.updateColumnValue("is_read", true);
		Where<IMGroupChatMessage, Integer> w = ub.where();
		w.and(w.in("group_server_id", groupServerIds), w.eq("is_read", false));
		return ub.update();
	}

	/** 这些群中的消息条数 */
	public int countByIds(Set<Long> groupServerIds) throws SQLException {
		if (groupServerIds == null || groupServerIds.isEmpty()) {
			return 0;
		}
		QueryBuilder<IMGroupChatMessage, Integer> qb = dao().queryBuilder();
		qb.where().in("group_server_id", groupServerIds);
		return (int) qb.countOf();
	}

	/**
	 * 清除群的历史消息，只保留最新的keepCount条
	 */
	public int deleteMessages(long groupServerId, long keepCount) throws SQLException {
		QueryBuilder<IMGroupChatMessage, Integer> keep = dao().queryBuilder();
		keep.selectColumns("id").where().eq("group_server_id", groupServerId);
		keep.orderBy("order_by", false).limit(keepCount);
		List<Integer> keepIds = new ArrayList<Integer>();
		for (IMGroupChatMessage m : keep.query()) {
			keepIds.add(m.id);
		}
		DeleteBuilder<IMGroupChatMessage, Integer> db = dao().deleteBuilder();
		Where<IMGroupChatMessage, Integer> w = db.where();
		w.eq("group_server_id", groupServerId);
		if (!keepIds.isEmpty()) {
			w.and().notIn("id", keepIds);
		}
		return db.delete();
	}

	/**
	 * 发送结果：成功时记下服务器消息id并标为成功，失败时标为失败，然后交给调用方的回调
	 */
	/**
	 * 群里的消息，按排序值从新到旧；offset大于0时跳过最新的offset条(向前翻页：已显示的条数)
	 */
	public List<IMGroupChatMessage> queryGroupMessages(long groupServerId, long offset, long limit) throws SQLException {
		QueryBuilder<IMGroupChatMessage, Integer> qb = dao().queryBuilder();
		qb.where().eq("group_server_id", groupServerId);
		qb.orderBy("order_by", false).orderBy("id", false).limit(limit);
		if (offset > 0) {
			qb.offset(offset);
		}
		return loaded(qb.query());
	}

	/**
	 * 群里排序值大于startId的消息，从旧到新
	 */
	public List<IMGroupChatMessage> queryMessagesFrom(long startId, long groupServerId) throws SQLException {
		QueryBuilder<IMGroupChatMessage, Integer> qb = dao().queryBuilder();
		Where<IMGroupChatMessage, Integer> w = qb.where();
		w.and(w.eq("group_server_id", groupServerId), w.gt("order_by", startId));
		qb.orderBy("order_by", true).orderBy("id", true);
		return loaded(qb.query());
	}

	/**
	 * 群里的消息全部标为已读
	 */
	public int markAllRead(long groupServerId) throws SQLException {
		UpdateBuilder<IMGroupChatMessage, Integer> ub = dao().updateBuilder();
		ub.updateColumnValue("is_read", true);
		Where<IMGroupChatMessage, Integer> w = ub.where();
		w.and(w.eq("group_server_id", groupServerId), w.eq("is_read", false));
		return ub.update();
	}

	public class PostCallback implements ResultCallback {
		public GroupMsgRequest request;
		public ResultCallback callback;

		@Override
		public <T> void onResult(CallbackResult<T> result) {
			IMGroupChatMessage message = request != null ? request.message : null;
			if (message != null) {
				if (!result.isError && result.data instanceof GroupMsgResult) {
					message.msgServerId = ((GroupMsgResult) result.data).msgId;
					// 与收到的消息一样按服务端消息id排序
					message.orderBy = message.msgServerId > 0 ? message.msgServerId : message.orderBy;
					message.sendStatus = SendStatus.SUCCESS;
				} else {
					message.sendStatus = SendStatus.FAILURE;
				}
				try {
					saveGroupChat(message);
				} catch (SQLException e) {
					AppLogger.log(TAG, e);
				}
			}
			if (callback != null) {
				callback.onResult(result);
			}
		}
	}

	/**
	 * 重发的结果，与首次发送同样记录
	 */
	public class ResendCallback extends PostCallback {
	}
}
