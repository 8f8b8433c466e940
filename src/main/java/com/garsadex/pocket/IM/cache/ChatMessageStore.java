package com.garsadex.pocket.IM.cache;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单聊与群聊消息表共用的存取：新增、更新、按本地id查找与删除、把发送中的标为失败；读出的消息都经 load 还原
 */
abstract class ChatMessageStore<M extends IMBaseChatMessage> {

	private final Class<M> type;

	ChatMessageStore(Class<M> type) {
		this.type = type;
	}

	Dao<M, Integer> dao() throws SQLException {
		return DaoProvider.getDao(type);
	}

	/** 读出后还原内容与联系人 */
	abstract M load(M m);

	List<M> loaded(List<M> list) {
		for (M m : list) {
			load(m);
		}
		return list;
	}

	/**
	 * 每个会话最新的一条：rows 为按聊天界面的顺序(排序值，相同时本地id)读出的 {会话, 本地id}，每个会话取最后一行
	 */
	List<M> latestOf(GenericRawResults<String[]> rows) throws SQLException {
		Map<String, Integer> latest = new HashMap<String, Integer>();
		for (String[] row : rows.getResults()) {
			latest.put(row[0], Integer.valueOf(row[1]));
		}
		if (latest.isEmpty()) {
			return new ArrayList<M>();
		}
		QueryBuilder<M, Integer> qb = dao().queryBuilder();
		qb.where().in("id", latest.values());
		return loaded(qb.query());
	}

	M first(QueryBuilder<M, Integer> qb) throws SQLException {
		return load(qb.queryForFirst());
	}

	/**
	 * 新增一条消息，返回本地id，失败返回-1
	 */
	public int insertMessage(M message) throws SQLException {
		message.beforeSave();
		message.id = 0;
		if (dao().create(message) <= 0) {
			return -1;
		}
		return message.id;
	}

	public int update(M message) throws SQLException {
		message.beforeSave();
		return dao().update(message);
	}

	public M queryById(int id) throws SQLException {
		QueryBuilder<M, Integer> qb = dao().queryBuilder();
		qb.where().eq("id", id);
		return first(qb);
	}

	public int deleteMessage(M message) throws SQLException {
		return deleteById(message.id);
	}

	public int deleteById(int id) throws SQLException {
		DeleteBuilder<M, Integer> db = dao().deleteBuilder();
		db.where().eq("id", id);
		return db.delete();
	}

	/**
	 * 文字内容含 keyword 的未删除消息，从新到旧，跳过 offset 条后最多 limit 条
	 */
	public List<M> search(String keyword, long offset, int limit) throws SQLException {
		QueryBuilder<M, Integer> qb = dao().queryBuilder();
		Where<M, Integer> w = qb.where();
		w.and(w.like("txt_content", new SelectArg("%" + keyword + "%")),
				w.or(w.isNull("is_delete"), w.ne("is_delete", IsDelete.YES)));
		qb.orderBy("order_by", false).orderBy("id", false).offset(offset).limit((long) limit);
		return loaded(qb.query());
	}

	/**
	 * 仍处于发送中的消息标为发送失败
	 */
	public int updateStatusById(int id) throws SQLException {
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(id);
		return updateStatusByIds(ids);
	}

	public int updateStatusByIds(List<Integer> ids) throws SQLException {
		if (ids == null || ids.isEmpty()) {
			return 0;
		}
		UpdateBuilder<M, Integer> ub = dao().updateBuilder();
		ub.updateColumnValue("send_status", SendStatus.FAILURE);
		Where<M, Integer> w = ub.where();
		w.and(w.in("id", ids), w.eq("send_status", SendStatus.SENDING));
		return ub.update();
	}
}
