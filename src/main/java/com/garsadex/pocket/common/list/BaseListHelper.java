package com.garsadex.pocket.common.list;

import com.garsadex.pocket.db.DaoProvider;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * 按服务端 id 保存一类本地列表数据：已有该 id 的记录则更新，否则插入。
 * 查找、删除、插入与更新的细节由子类给出。
 */
public abstract class BaseListHelper<T> {

	/** 按服务端 id 查找，没有时为 null */
	public abstract Object queryByServerId(Class clazz, long serverId) throws SQLException;

	/** 按服务端 id 删除，返回删除的行数 */
	public abstract int deleteByServerId(Class<?> clazz, long serverId) throws SQLException;

	/** 用 t 覆盖已存在的 entity，返回本地 id */
	public abstract long update(Dao<?, Integer> dao, T t, T entity) throws SQLException;

	/** 插入新记录，返回本地 id（失败为 -1） */
	public abstract long insert(Dao<?, Integer> dao, T t) throws SQLException;

	/**
	 * 保存 t：serverId 的记录已存在则更新，否则插入；返回本地 id。
	 */
	@SuppressWarnings("unchecked")
	public long insertOrUpdate(T t, long serverId) throws SQLException {
		Dao<?, Integer> dao = DaoProvider.getDao(t.getClass());
		T exist = (T) queryByServerId(t.getClass(), serverId);
		if (exist != null) {
			return update(dao, t, exist);
		}
		return insert(dao, t);
	}
}
