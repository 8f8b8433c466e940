package com.garsadex.pocket.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garsadex.pocket.MoaApplication;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地数据库（ORMLite）的 DAO 入口：第一次取某个实体的 DAO 时建好它的表。
 */
public class DaoProvider {

	private static final String DATABASE_NAME = "moa.db";
	private static final int DATABASE_VERSION = 1;

	private static Helper helper;

	public static <D extends Dao<T, Integer>, T> D getDao(Class<T> clazz) {
		try {
			Helper h;
			synchronized (DaoProvider.class) {
				h = getHelper();
			}
			ConnectionSource source = h.getConnectionSource();
			// No lock is held while the table is made: a thread in a transaction that asks for a DAO
			// would wait for it while the lock's holder waits for that transaction's connection.
			// CREATE TABLE IF NOT EXISTS may run twice.
			if (!h.createdTables.contains(clazz)) {
				TableUtils.createTableIfNotExists(source, clazz);
				h.createdTables.add(clazz);
			}
			return DaoManager.createDao(source, clazz);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot open table of " + clazz.getName(), e);
		}
	}

	private static Helper getHelper() {
		MoaApplication app = MoaApplication.getInstance();
		long pid = app.getCurrentUserId();
		if (helper == null || helper.app != app || helper.pid != pid) {
			// 第一次使用，应用对象换了（进程内重新创建了 Application），或换了登录用户：每个用户一个本地库
			helper = new Helper(app, pid);
		}
		return helper;
	}

	private static class Helper extends OrmLiteSqliteOpenHelper {

		final Context app;
		final long pid;
		final Set<Class<?>> createdTables = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

		Helper(Context context, long pid) {
			super(context, pid > 0 ? pid + "_" + DATABASE_NAME : DATABASE_NAME, null, DATABASE_VERSION);
			this.app = context;
			this.pid = pid;
		}

		@Override
		public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
			// 表在第一次使用时建立
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		}
	}
}
