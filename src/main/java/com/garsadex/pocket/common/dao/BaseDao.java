/*
 * Shared access to local tables through the ORMLite DAO that DaoProvider returns for each entity
 * class. It finds and deletes rows by local id or by the server_id column. The save routines first
 * look for an existing row, then call the subclass's insert or updateExisting. The entity's
 * runtime class chooses the DAO.
 */
package com.garsadex.pocket.common.dao;

import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.db.DaoProvider;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * 本地表的公共操作：按本地 id / 服务端 id（列 server_id）查找、删除，以及保存（已存在则更新，否则插入）。
 * 插入与更新时各实体要做的转换由子类在 insert / updateExisting 里完成。
 */
public abstract class BaseDao<T> {

	/** 插入一条新记录，返回本地 id（失败为 -1） */
	public abstract long insert(Dao<?, Integer> dao, T t) throws SQLException;

	/** 用 t 覆盖已存在的 exist（沿用 exist 的本地 id） */
	public abstract long updateExisting(Dao<?, Integer> dao, T t, T exist) throws SQLException;

	/**
	 * 按本地 id 保存：该 id 的记录已存在则更新，否则插入。
	 */
	public long saveTask(T t, int id) throws SQLException {
		Class<T> clazz = entityClass(t);
		// An id of zero or below means the entity is not stored yet, so there is no lookup and the
		// entity is inserted.
		T exist = id > 0 ? findById(clazz, id) : null;
		return save(clazz, t, exist);
	}

	/**
	 * 按服务端 id 保存：该 serverId 的记录已存在则更新，否则插入。
	 */
	public long saveTask(T t, long serverId) throws SQLException {
		Class<T> clazz = entityClass(t);
		// A serverId of zero or below skips the lookup and inserts; the lookup also requires a
		// non-null local id.
		T exist = serverId > 0 ? findByServerId(clazz, serverId) : null;
		return save(clazz, t, exist);
	}

	private long save(Class<T> clazz, T t, T exist) throws SQLException {
		Dao<T, Integer> dao = DaoProvider.<Dao<T, Integer>, T>getDao(clazz);
		return exist == null ? insert(dao, t) : updateExisting(dao, t, exist);
	}

	public T findById(Class<T> clazz, long id) throws SQLException {
		Dao<T, Integer> dao = DaoProvider.<Dao<T, Integer>, T>getDao(clazz);
		return dao.queryForId((int) id);
	}

	/** 没有时为 null */
	public T findByServerId(Class<T> clazz, long serverId) throws SQLException {
		Dao<T, Integer> dao = DaoProvider.<Dao<T, Integer>, T>getDao(clazz);
		QueryBuilder<T, Integer> qb = dao.queryBuilder();
		Where<T, Integer> where = qb.where();
		where.eq("server_id", serverId);
		// Appends AND id IS NOT NULL, so rows without a local id are ignored.
		WhereHelper.applyDefaultFilter(where);
		List<T> list = qb.query();
		// If several rows share the serverId, the first one returned is used.
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/** 返回删除的行数 */
	public int removeByServerId(Class<T> clazz, long serverId) throws SQLException {
		Dao<T, Integer> dao = DaoProvider.<Dao<T, Integer>, T>getDao(clazz);
		DeleteBuilder<T, Integer> db = dao.deleteBuilder();
		// No default filter applies here, so every row with this server_id is deleted.
		db.where().eq("server_id", serverId);
		return db.delete();
	}

	/** 返回删除的行数 */
	public int removeById(Class<T> clazz, long id) throws SQLException {
		Dao<T, Integer> dao = DaoProvider.<Dao<T, Integer>, T>getDao(clazz);
		return dao.deleteById((int) id);
	}

	/**
	 * 把 entity 当前的字段（如改过的发送状态）写回本地 id 为 id 的记录，返回更新的行数。
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int updateStatus(Object entity, int id) throws SQLException {
		// Setting the id first makes dao.update target the row with that local id; an entity that
		// is not a BaseModel keeps whatever id it already holds.
		if (entity instanceof BaseModel) {
			((BaseModel) entity).setId(id);
		}
		Dao dao = DaoProvider.getDao(entity.getClass());
		return dao.update(entity);
	}

	@SuppressWarnings("unchecked")
	private Class<T> entityClass(T t) {
		return (Class<T>) t.getClass();
	}
}
