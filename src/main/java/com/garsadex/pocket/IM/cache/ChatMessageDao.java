/*
 * Stores private-chat messages through ChatMessageStore's ORMLite DAO, in one shared INSTANCE. A
 * conversation is selected by the other party's server id on either from_server_id or
 * to_server_id, ordered by order_by and then local id. Messages read back pass through load, which
 * swaps bare sender and receiver records for stored contacts. Read marks come in two kinds:
 * is_read for incoming messages and other_side_is_read for outgoing ones, each updated in bulk
 * from sync items up to a read position.
 */
package com.garsadex.pocket.IM.cache;

import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.vo.MessageSyncItem;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 单聊消息的本地存储(表 t_im_user_message)
 */
public class ChatMessageDao extends ChatMessageStore<IMUserChatMessage> implements ImDao {

	public static final ChatMessageDao INSTANCE = new ChatMessageDao();

	public ChatMessageDao() {
		super(IMUserChatMessage.class);
	}

	/** 读出后还原内容，发送者和接收者取通讯录中的联系人(没有时用存下的id和姓名) */
	@Override
	IMUserChatMessage load(IMUserChatMessage m) {
		if (m != null) {
			// afterLoad runs before the contact swap.
			m.afterLoad();
			m.from = known(m.from);
			m.to = known(m.to);
		}
		return m;
	}

	static Contact known(Contact bare) {
		// A null contact, or one without a positive server id, is kept as it is.
		if (bare == null || bare.serverId <= 0) {
			return bare;
		}
		Contact c = storedContact(bare.serverId);
		return c != null ? c : bare;
	}

	/** 通讯录表中的联系人，没有或表不可用时为null */
	public static Contact storedContact(long serverId) {
		try {
			Dao<Contact, Integer> contactDao = DaoProvider.getDao(Contact.class);
			QueryBuilder<Contact, Integer> qb = contactDao.queryBuilder();
			qb.where().eq("server_id", serverId);
			return qb.queryForFirst();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 每个会话最新的一条消息(未删除的，按聊天界面的顺序：排序值，相同时本地id，排在最后的那条)
	 */
	public List<IMUserChatMessage> queryLatestMessages() throws SQLException {
		long self = MoaApplication.getInstance().getCurrentUserId();
		// The first column is the other party: for self 7, a row from 7 to 12 and a row from 12 to
		// 7 both give 12. Deleted rows are skipped, with a NULL is_delete counting as not deleted,
		// and rows reach latestOf in ascending display order.
		GenericRawResults<String[]> rows = dao().queryRaw("SELECT CASE WHEN from_server_id = ? THEN to_server_id ELSE from_server_id END, id"
				+ " FROM t_im_user_message WHERE (is_delete IS NULL OR is_delete <> 'YES') ORDER BY order_by, id", String.valueOf(self));
		return latestOf(rows);
	}

	/** 对方发来的未读消息数 */
	public long countUnread(long contactServerId) throws SQLException {
		QueryBuilder<IMUserChatMessage, Integer> qb = dao().queryBuilder();
		Where<IMUserChatMessage, Integer> w = qb.where();
		// Counts every unread row from the contact, with no condition on to_server_id.
		w.and(w.eq("from_server_id", contactServerId), w.eq("is_read", false));
		return qb.countOf();
	}

	/** 与某人的会话条件：对方发给我或我发给对方 */
	private static void conversation(Where<IMUserChatMessage, Integer> w, long contactServerId) throws SQLException {
		// Callers add further conditions with w.and(), which ORMLite joins to this OR as a whole.
		w.or(w.eq("from_server_id", contactServerId), w.eq("to_server_id", contactServerId));
	}

	/**
	 * 本地id大于0时更新该行，否则新增。返回本地id，失败返回-1
	 */
	@Override
	public int save(IMUserChatMessage message) throws SQLException {
		// An id that is positive but has no row falls through to an insert. For example, id 42
		// with row 42 present is updated and returns 42, or -1 if no row changed.
		if (message.id > 0 && queryById(message.id) != null) {
			return update(message) > 0 ? message.id : -1;
		}
		return insertMessage(message);
	}

	/** 按服务器消息id查找 */
	public IMUserChatMessage findMessage(long msgServerId) throws SQLException {
		QueryBuilder<IMUserChatMessage, Integer> qb = dao().queryBuilder();
		qb.where().eq("msg_server_id", msgServerId);
		return first(qb);
	}

	/** 按发送时的客户端消息id查找 */
	public IMUserChatMessage findBySendToServerId(long sendToServerId) throws SQLException {
		QueryBuilder<IMUserChatMessage, Integer> qb = dao().queryBuilder();
		qb.where().eq("send_to_server_id", sendToServerId);
		return first(qb);
	}

	/**
	 * 与某联系人的消息，按排序值从新到旧。orderBy大于0时跳过最新的orderBy条(向前翻页：已显示的条数)
	 */
	public List<IMUserChatMessage> queryUserMessages(long contactServerId, long orderBy, long limit) throws SQLException {
		QueryBuilder<IMUserChatMessage, Integer> qb = dao().queryBuilder();
		Where<IMUserChatMessage, Integer> w = qb.where();
		conversation(w, contactServerId);
		// For example, orderBy 20 with limit 20 returns the 21st to 40th newest rows; 0 returns
		// the newest limit rows, which MessageSender uses with limit 1.
		qb.orderBy("order_by", false).orderBy("id", false).limit(limit);
		if (orderBy > 0) {
			qb.offset(orderBy);
		}
		return loaded(qb.query());
	}

	/**
	 * 与某联系人的会话中排序值大于startId的消息，从旧到新
	 */
	public List<IMUserChatMessage> queryMessagesFrom(long startId, long contactServerId) throws SQLException {
		QueryBuilder<IMUserChatMessage, Integer> qb = dao().queryBuilder();
		Where<IMUserChatMessage, Integer> w = qb.where();
		conversation(w, contactServerId);
		// Strictly greater, so the message whose order value equals startId is not returned again.
		w.and().gt("order_by", startId);
		qb.orderBy("order_by", true).orderBy("id", true);
		return loaded(qb.query());
	}

	/**
	 * 会话中排序值不小于msgServerId的消息条数(定位到该消息需要加载的条数)
	 */
	public long countMessagesBefore(long contactServerId, long msgServerId) throws SQLException {
		QueryBuilder<IMUserChatMessage, Integer> qb = dao().queryBuilder();
		Where<IMUserChatMessage, Integer> w = qb.where();
		conversation(w, contactServerId);
		// Inclusive: with order values 5, 8, 10 and 12 and msgServerId 10, the count is 2, the
		// target plus the one after it.
		w.and().ge("order_by", msgServerId);
		return qb.countOf();
	}

	/**
	 * 删除对方撤回的消息：localId是发送方的消息id
	 */
	public int deleteByContent(long fromServerId, String localId) throws SQLException {
		long id;
		try {
			// A null or non-numeric id deletes nothing and returns 0, since any parse failure is
			// caught.
			id = Long.parseLong(localId.trim());
		} catch (Exception e) {
			return 0;
		}
		DeleteBuilder<IMUserChatMessage, Integer> db = dao().deleteBuilder();
		Where<IMUserChatMessage, Integer> w = db.where();
		// Only rows from that sender are deleted, matched by either the server id or the id sent
		// with the message.
		w.and(w.eq("from_server_id", fromServerId), w.or(w.eq("msg_server_id", id), w.eq("send_to_server_id", id)));
		return db.delete();
	}

	/**
	 * 把与某联系人会话中对方发来的消息全部标为已读
	 */
	public int markAllRead(long contactServerId) throws SQLException {
		UpdateBuilder<IMUserChatMessage, Integer> ub = dao().updateBuilder();
		ub.updateColumnValue("is_read", true);
		Where<IMUserChatMessage, Integer> w = ub.where();
		w.and(w.eq("from_server_id", contactServerId), w.eq("is_read", false));
		return ub.update();
	}

	/**
	 * 把对方发来的一条消息标为已读，返回改动的行数(已读过的为0)
	 */
	public int markReadById(long msgServerId, long contactServerId) throws SQLException {
		UpdateBuilder<IMUserChatMessage, Integer> ub = dao().updateBuilder();
		ub.updateColumnValue("is_read", true);
		Where<IMUserChatMessage, Integer> w = ub.where();
		// Returns 0 when the message is already read, not from that contact, or not stored.
		w.and(w.eq("msg_server_id", msgServerId), w.eq("from_server_id", contactServerId), w.eq("is_read", false));
		return ub.update();
	}

	/**
	 * 对方已读到的位置：我发给对方且服务器id不大于readMsgId的消息标为对方已读
	 */
	public int updateReadStatus(List<MessageSyncItem> items) throws SQLException {
		int count = 0;
		for (MessageSyncItem item : items) {
			UpdateBuilder<IMUserChatMessage, Integer> ub = dao().updateBuilder();
			ub.updateColumnValue("other_side_is_read", true);
			Where<IMUserChatMessage, Integer> w = ub.where();
			// The lower bound keeps rows without a server id (0) from being marked; for example,
			// readMsgId 300 marks this contact's rows with server ids 1 to 300.
			w.and(w.eq("to_server_id", item.pid), w.le("msg_server_id", item.readMsgId), w.gt("msg_server_id", 0L),
					w.eq("other_side_is_read", false));
			// Counts add up across items; an empty list gives 0.
			count += ub.update();
		}
		return count;
	}

	/**
	 * 记下自己在各会话中已读到的位置：对方发来且服务器id不大于readMsgId的消息标为已读
	 */
	public int saveAll(List<MessageSyncItem> items) throws SQLException {
		int count = 0;
		for (MessageSyncItem item : items) {
			UpdateBuilder<IMUserChatMessage, Integer> ub = dao().updateBuilder();
			ub.updateColumnValue("is_read", true);
			Where<IMUserChatMessage, Integer> w = ub.where();
			// Unlike updateReadStatus, there is no lower bound on msg_server_id here.
			w.and(w.eq("from_server_id", item.pid), w.le("msg_server_id", item.readMsgId), w.eq("is_read", false));
			count += ub.update();
		}
		return count;
	}

	/**
	 * 有单聊消息的会话对方serverId
	 */
	public List<Long> getSessionIds() throws SQLException {
		Dao<IMUserChatMessage, Integer> dao = dao();
		List<Long> ids = new ArrayList<Long>();
		long self = MoaApplication.getInstance().getCurrentUserId();
		GenericRawResults<String[]> rows = dao.queryRaw(
				"SELECT DISTINCT from_server_id FROM t_im_user_message UNION SELECT DISTINCT to_server_id FROM t_im_user_message");
		for (String[] row : rows.getResults()) {
			long id = row[0] == null ? 0 : Long.parseLong(row[0]);
			if (id > 0 && id != self && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * 会话类型：订阅号发来的是SUBSCRIPTION_NUMBER，其余为USER
	 */
	public ImType getImType(long contactServerId) {
		Contact c = storedContact(contactServerId);
		// A contact missing from storage is treated as USER.
		if (c != null && c.pidType == PidType.SUBSCRIPTION) {
			return ImType.SUBSCRIPTION_NUMBER;
		}
		return ImType.USER;
	}
}
