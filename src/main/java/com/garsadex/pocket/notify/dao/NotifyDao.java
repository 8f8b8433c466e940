/*
 * Reads and writes Notification rows through the ORMLite DAO. On every write (store) the
 * targetPids and targetGids lists are packed into the json_targets column, and on every read
 * (load) they are unpacked. insertOrUpdate matches rows by serverId, so server lists merge into
 * existing local rows instead of duplicating them, and batchInsertOrUpdate runs that merge as one
 * batch. queryPage and countUnread feed list screens and skip rows marked deleted.
 */
package com.garsadex.pocket.notify.dao;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.notify.pojo.Notification;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 通知的本地表
 */
public class NotifyDao {

	public static final NotifyDao INSTANCE = new NotifyDao();

	private Dao<Notification, Integer> dao() {
		return DaoProvider.getDao(Notification.class);
	}

	public Notification queryById(long id) throws SQLException {
		// Local ids are int, so the long argument is narrowed before the lookup.
		return load(dao().queryForId((int) id));
	}

	public Notification queryBySid(long serverId) throws SQLException {
		// Only the first row with this server_id is returned, or null if there is none.
		return load(dao().queryBuilder().where().eq("server_id", serverId).queryForFirst());
	}

	public int updateNotification(Notification n) throws SQLException {
		store(n);
		return dao().update(n);
	}

	public int deleteById(int id) throws SQLException {
		return dao().deleteById(id);
	}

	/** 新通知(id 为 0)插入并得到本地 id */
	public int insert(Notification n) throws SQLException {
		store(n);
		return dao().create(n);
	}

	/** 按 serverId 合并: 已有的更新(保留本地 id), 没有的插入 */
	public void batchInsertOrUpdate(final List<Notification> list) throws SQLException {
		if (list == null || list.isEmpty()) {
			return;
		}
		try {
			// callBatchTasks runs the whole loop as one batch. Checked exceptions other than
			// SQLException are wrapped, so callers handle a single type.
			dao().callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (Notification n : list) {
						insertOrUpdate(n);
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

	public void insertOrUpdate(Notification n) throws SQLException {
		// Unsent notifications (serverId 0 or less) are never matched and are always inserted as
		// new rows.
		Notification old = n.serverId > 0 ? queryBySid(n.serverId) : null;
		if (old != null) {
			// Reusing the old local id makes update() overwrite that row instead of adding one.
			// Every column, including favorite, takes the incoming value.
			n.id = old.id;
			// 收藏只在本地切换时由 setFavorite 同步, 服务器列表带回的值为准
			updateNotification(n);
		} else {
			insert(n);
		}
	}

	/**
	 * 一页通知, 按时间从新到旧
	 * @param own 我发出的(true) 或我收到的(false)
	 * @param before 只取时间早于它的; 小于等于 0 时从最新的开始
	 */
	public List<Notification> queryPage(boolean own, long before, int limit) throws SQLException {
		QueryBuilder<Notification, Integer> qb = dao().queryBuilder();
		Where<Notification, Integer> where = qb.where();
		where.eq("own", own).and().eq("is_delete", IsDelete.NO);
		// Paging cursor: pass the reachTime of the last row shown. The strict less-than excludes
		// every row whose reachTime equals before.
		if (before > 0) {
			where.and().lt("reach_time", before);
		}
		qb.orderBy("reach_time", false);
		// A limit of 0 or less returns all matching rows.
		if (limit > 0) {
			qb.limit((long) limit);
		}
		return loadAll(qb.query());
	}

	/** 收到的未读通知数 */
	public long countUnread() throws SQLException {
		// Unread means received (own false), not complete, not deleted and with status 0, so
		// revoked notices are not counted.
		return dao().queryBuilder().where().eq("own", false).and().eq("complete", false).and()
				.eq("is_delete", IsDelete.NO).and().eq("status", 0).countOf();
	}

	/**
	 * json_targets is written on every store. Gson leaves out null lists, so two null lists give
	 * an empty JSON object.
	 */
	private static void store(Notification n) {
		TargetJson t = new TargetJson();
		t.pids = n.targetPids;
		t.gids = n.targetGids;
		n.jsonTargets = new Gson().toJson(t);
	}

	/**
	 * A null row passes through unchanged, so query results can be returned directly. A null
	 * column leaves the object's lists as they were.
	 */
	private static Notification load(Notification n) {
		if (n != null && n.jsonTargets != null) {
			TargetJson t = new Gson().fromJson(n.jsonTargets, new TypeToken<TargetJson>() {
			}.getType());
			if (t != null) {
				n.targetPids = t.pids;
				n.targetGids = t.gids;
			}
		}
		return n;
	}

	private static List<Notification> loadAll(List<Notification> list) {
		for (Notification n : list) {
			load(n);
		}
		return list;
	}

	private static class TargetJson {
		List<Long> pids;
		List<Long> gids;
	}
}
