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
import java.util.HashSet;
import java.util.Set;

/**
 * 本地数据库（ORMLite）的 DAO 入口：第一次取某个实体的 DAO 时建好它的表。
 */
public class DaoProvider {

	private static final String DATABASE_NAME = "moa.db";
	private static final int DATABASE_VERSION = 1;

	private static Helper helper;
	private static final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	public static synchronized <D extends Dao<T, Integer>, T> D getDao(Class<T> clazz) {
		try {
			ConnectionSource source = getHelper().getConnectionSource();
			if (!createdTables.contains(clazz)) {
				TableUtils.createTableIfNotExists(source, clazz);
				createdTables.add(clazz);
			}
			return DaoManager.createDao(source, clazz);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot open table of " + clazz.getName(), e);
		}
	}

	private static Helper getHelper() {
		MoaApplication app = MoaApplication.getInstance();
		if (helper == null || helper.app != app) {
			// 第一次使用，或应用对象换了（进程内重新创建了 Application）
			helper = new Helper(app);
			createdTables.clear();
		}
		return helper;
	}

	private static class Helper extends OrmLiteSqliteOpenHelper {

		final Context app;

		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.app = context;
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
