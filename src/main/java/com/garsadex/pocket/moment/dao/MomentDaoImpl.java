/*
 * Reads and writes moments in a local ORMLite table. Before each write, store turns the list and
 * position fields into JSON text columns with Gson, and each read passes rows through load, which
 * rebuilds those fields. insertOrUpdate matches an existing row by serverId first and by local id
 * second; batch writes run it for every moment inside one callBatchTasks call. Queries cover
 * lookup by id or server id, pages of sent moments in descending serverId order, and the current
 * user's unsent moments.
 */
package com.garsadex.pocket.moment.dao;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.moment.pojo.MomentCategory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 同事圈的本地表。列表、位置等字段以 JSON 存在 json_* 列中, 读出时还原。
 */
public class MomentDaoImpl {

	/**
	 * Shared instance; it holds no state, and each call fetches the ORMLite Dao again through
	 * dao().
	 */
	public static final MomentDaoImpl dao = new MomentDaoImpl();

	private Dao<Moment, Integer> dao() {
		return DaoProvider.getDao(Moment.class);
	}

	/**
	 * 有 serverId 的按 serverId 合并, 否则按本地 id(key 为调用方手里的 id 或 serverId); 返回本地 id
	 */
	public long insertOrUpdate(Moment moment, long key) throws SQLException {
		Moment old = null;
		// A moment with a server id is matched on that first; one without, or not found that way,
		// falls back to its local id.
		if (moment.serverId > 0) {
			old = queryByServerId(moment.serverId);
		}
		if (old == null && moment.id > 0) {
			old = dao().queryForId(moment.id);
		}
		// Runs before both update and create, so the JSON columns always match the current object
		// fields.
		store(moment);
		if (old != null) {
			moment.id = old.id;
			dao().update(moment);
		} else {
			// With no matching row, any leftover local id is cleared before create, and the id
			// create leaves in the field is returned.
			moment.id = 0;
			dao().create(moment);
		}
		return moment.id;
	}

	public void batchInsertOrUpdate(final List<Moment> moments) throws SQLException {
		if (moments == null || moments.isEmpty()) {
			return;
		}
		try {
			// All moments go through one batch task; a checked exception that is not an
			// SQLException is wrapped in one.
			dao().callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (Moment m : moments) {
						insertOrUpdate(m, m.serverId);
					}
					return null;
				}
			});
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public Moment queryById(int id) throws SQLException {
		return load(dao().queryForId(id));
	}

	public Moment queryByServerId(long serverId) throws SQLException {
		// queryForFirst gives null when no row matches, and load passes that null through.
		return load(dao().queryBuilder().where().eq("server_id", serverId).queryForFirst());
	}

	public List<Moment> queryByServerIds(Collection<Long> serverIds) throws SQLException {
		// Returns an empty list without querying when there are no ids.
		if (serverIds == null || serverIds.isEmpty()) {
			return new ArrayList<Moment>();
		}
		return loadAll(dao().queryBuilder().orderBy("server_id", false).where().in("server_id", serverIds).query());
	}

	/** 当前用户发送中或发送失败的, 新的在前 */
	public List<Moment> queryUnSuccess() throws SQLException {
		// Unsent means any status other than SUCCESS; created_by is compared as a string because
		// it is stored as text.
		return loadAll(dao().queryBuilder().orderBy("id", false).where().ne("send_status", SendStatus.SUCCESS).and()
				.eq("created_by", String.valueOf(MoaApplication.getInstance().getCurrentUserId())).query());
	}

	/**
	 * 已发出的一页, serverId 从大到小; fromSid 大于 0 时只取比它小的, count 小于等于 0 时不限
	 */
	public List<Moment> queryByPage(long fromSid, int count) throws SQLException {
		QueryBuilder<Moment, Integer> qb = dao().queryBuilder();
		Where<Moment, Integer> where = qb.where();
		where.eq("send_status", SendStatus.SUCCESS).and().gt("server_id", 0L);
		// E.g. fromSid 500 and count 20 give at most 20 rows, from server id 499 downward.
		if (fromSid > 0) {
			where.and().lt("server_id", fromSid);
		}
		qb.orderBy("server_id", false);
		if (count > 0) {
			qb.limit((long) count);
		}
		return loadAll(qb.query());
	}

	/**
	 * 按 serverId 删除; onlySent 为 true 时只删已发出的
	 */
	public int deleteByServerId(boolean onlySent, long serverId) throws SQLException {
		DeleteBuilder<Moment, Integer> db = dao().deleteBuilder();
		Where<Moment, Integer> where = db.where();
		where.eq("server_id", serverId);
		// With onlySent false, an unsent row that already has this server id is removed too.
		if (onlySent) {
			where.and().eq("send_status", SendStatus.SUCCESS);
		}
		return db.delete();
	}

	public int deleteByServerIds(Collection<Long> serverIds) throws SQLException {
		if (serverIds == null || serverIds.isEmpty()) {
			return 0;
		}
		DeleteBuilder<Moment, Integer> db = dao().deleteBuilder();
		db.where().in("server_id", serverIds);
		return db.delete();
	}

	public int deleteById(int id) throws SQLException {
		return dao().deleteById(id);
	}

	private static void store(Moment m) {
		Gson gson = new Gson();
		// Null fields are stored as null columns, so load leaves them null on the way back.
		m.jsonAttrs = m.attachmentList == null ? null : gson.toJson(m.attachmentList);
		m.jsonCategories = m.categories == null ? null : gson.toJson(m.categories);
		m.jsonMapPosition = m.mapPosition == null ? null : gson.toJson(m.mapPosition);
		m.jsonGids = m.gids == null ? null : gson.toJson(m.gids);
		m.jsonPids = m.pids == null ? null : gson.toJson(m.pids);
	}

	private static Moment load(Moment m) {
		if (m == null) {
			return null;
		}
		Gson gson = new Gson();
		if (m.jsonAttrs != null) {
			// A TypeToken is needed so Gson knows the element type of the generic lists.
			m.attachmentList = gson.fromJson(m.jsonAttrs, new TypeToken<List<Attachment>>() {
			}.getType());
		}
		if (m.jsonCategories != null) {
			m.categories = gson.fromJson(m.jsonCategories, new TypeToken<List<MomentCategory>>() {
			}.getType());
		}
		if (m.jsonMapPosition != null) {
			m.mapPosition = gson.fromJson(m.jsonMapPosition, MapPosition.class);
		}
		if (m.jsonGids != null) {
			m.gids = gson.fromJson(m.jsonGids, new TypeToken<List<Long>>() {
			}.getType());
		}
		if (m.jsonPids != null) {
			m.pids = gson.fromJson(m.jsonPids, new TypeToken<List<Long>>() {
			}.getType());
		}
		return m;
	}

	private static List<Moment> loadAll(List<Moment> list) {
		for (Moment m : list) {
			load(m);
		}
		return list;
	}
}
