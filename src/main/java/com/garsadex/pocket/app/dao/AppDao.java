/*
 * Stores and queries App rows through ORMLite, using one shared static instance. Every read
 * decodes the blob fields through AppBlobCodec before it returns, and every write encodes them
 * first. The builder queries that read rows require is_delete = NO and add WhereHelper's default
 * filter; app_id is matched separately from the integer primary key. saveApp is the main write
 * path: it inserts an unknown app_id and updates a known one only when the incoming version is not
 * older, and setAppState, saveApps and increaseNeedHandleCount all go through it.
 */
package com.garsadex.pocket.app.dao;

import com.garsadex.pocket.utils.AndroidUtils;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.dao.WhereHelper;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.service.BatchTaskOptimizer;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AppDao extends BaseAppDao {

	public static AppDao instance = new AppDao();

	/**
	 * 返回所有已开通的APP
	 */
	public List<App> getAddedApps() throws SQLException {
		Dao<App, Integer> dao = DaoProvider.getDao(App.class);
		QueryBuilder<App, Integer> queryBuilder = dao.queryBuilder();
		Where<App, Integer> where = queryBuilder.where();
		where.eq("isAdd", true);
		where.and();
		where.eq("is_delete", IsDelete.NO);
		WhereHelper.applyDefaultFilter(where);
		List<App> rets = queryBuilder.query();
		return prepareApps(rets);
	}

	@NonNull
	private List<App> prepareApps(List<App> rets) {
		// A null query result becomes an empty list, so callers never receive null; the apps are
		// decoded in place.
		if (rets == null) {
			rets = new ArrayList<App>();
		}
		for (App app : rets) {
			decodeBlobFields(app);
		}
		return rets;
	}

	/**
	 * 包括新添加的和从来未添加的
	 */
	public List<App> getActiveApps() throws SQLException {
		Dao<App, Integer> dao = DaoProvider.getDao(App.class);
		QueryBuilder<App, Integer> queryBuilder = dao.queryBuilder();
		Where<App, Integer> where = queryBuilder.where();
		where.eq("is_delete", IsDelete.NO);
		WhereHelper.applyDefaultFilter(where);
		List<App> rets = queryBuilder.query();
		return prepareApps(rets);
	}

	public App findByAppId(long appId) throws SQLException {
		Dao<App, Integer> dao = DaoProvider.getDao(App.class);
		QueryBuilder<App, Integer> queryBuilder = dao.queryBuilder();
		Where<App, Integer> where = queryBuilder.where();
		where.eq("app_id", appId);
		where.and();
		where.eq("is_delete", IsDelete.NO);
		WhereHelper.applyDefaultFilter(where);
		List<App> rets = queryBuilder.query();
		// If several rows share the app_id, only the first returned row is used.
		if (rets != null && rets.size() >= 1) {
			App app = rets.get(0);
			decodeBlobFields(app);
			return app;
		} else {
			return null;
		}
	}

	private void decodeBlobFields(App app) {
		AppBlobCodec.decodeBlobs(app);
	}

	/**
	 * 根据APPID删除app
	 */
	public int deleteByAppId(long appId) throws SQLException {
		// Deletes by app_id whatever the is_delete value, limited only by the default filter, and
		// returns ORMLite's count of deleted rows.
		DeleteBuilder<App, Integer> delBuilder = DaoProvider.getDao(App.class).deleteBuilder();
		Where<App, Integer> where = delBuilder.where();
		where.eq("app_id", appId);
		WhereHelper.applyDefaultFilter(where);
		return delBuilder.delete();
	}

	public App findById(int id) {
		Dao<App, Integer> apDao = DaoProvider.getDao(App.class);
		App app = null;
		try {
			// queryForId uses neither the is_delete filter nor the default filter. Because a
			// SQLException turns into null, a null result means either no row or a failed query.
			app = apDao.queryForId(id);
			if (app != null) {
				decodeBlobFields(app);
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
			app = null;
		}
		return app;
	}

	public void saveApp(App app) throws SQLException {
		if (app != null) {
			App existApp = findByAppId(app.appID);
			Dao<App, Integer> apDao = DaoProvider.getDao(App.class);
			// The owner and client type are stamped on every save, overwriting whatever the
			// incoming app carried.
			app.setOwnId(MoaApplication.getInstance().getCurrentUserId());
			app.clientId = AndroidUtils.getClientDevTypeOrdinal();
			// Encoding comes before the write so the byte columns reflect the current object
			// fields.
			encodeBlobFields(app);
			if (existApp == null) {
				apDao.createIfNotExists(app);
			} else {
				// Example: with stored version 3, an incoming 3 or 4 copies the stored primary key
				// so the update hits that row, while an incoming 2 writes nothing and returns
				// without error.
				if (app.version >= existApp.version) { // 版本较旧时不覆盖已有数据
					app.setId(existApp.getId());
					apDao.update(app);
				}
			}
		}
	}

	private void encodeBlobFields(App app) {
		AppBlobCodec.encodeBlobs(app);
	}

	/**
	 * When a stored row exists, only its isAdd and isOpened change and its other fields are kept.
	 * Otherwise the given app is saved as passed, without applying the two flags. A SQLException
	 * is printed and not rethrown.
	 */
	public void setAppState(App app, boolean isAdd, boolean isOpened) throws SQLException {
		try {
			App existApp = findByAppId(app.appID);
			if (existApp != null) {
				existApp.isAdd = isAdd;
				existApp.isOpened = isOpened;
				saveApp(existApp);
			} else {
				saveApp(app);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean saveApps(List<App> apps) throws SQLException {
		// The anonymous BatchTaskOptimizer's processBatch is called directly with the whole list.
		// A failed save does not stop the rest, the result is false if any save threw, and an
		// empty list yields true.
		return new BatchTaskOptimizer<App>() {

			@Override
			public boolean processBatch(List<App> itemsList) {
				boolean success = true;
				if (CollectionUtils.isNotEmpty(itemsList)) {
					for (App app : itemsList) {
						try {
							AppDao.this.saveApp(app);
						} catch (SQLException e) {
							e.printStackTrace();
							success = false;
						}
					}
				}
				return success;
			}

		}.processBatch(apps);
	}

	public boolean deleteByAppIds(List<Long> appIds) throws SQLException {
		return new BatchTaskOptimizer<Long>() {

			@Override
			public boolean processBatch(List<Long> itemsList) {
				boolean success = true;
				if (CollectionUtils.isNotEmpty(itemsList)) {
					for (Long id : itemsList) {
						try {
							AppDao.this.deleteByAppId(id.longValue());
						} catch (SQLException e) {
							e.printStackTrace();
							success = false;
						}
					}
				}
				return success;
			}

		}.processBatch(appIds);
	}

	/**
	 * 是否有该类型的下app
	 */
	public boolean hasBuiltinOfType(int servertype) throws SQLException {
		Dao<App, Integer> dao = DaoProvider.getDao(App.class);
		// Returns false without querying when there is no dao or connection source, or when the
		// table is not open.
		if (dao != null && dao.getConnectionSource() != null && dao.getConnectionSource().isOpen(dao.getTableName())) {
			QueryBuilder<App, Integer> qb = dao.queryBuilder();
			Where<App, Integer> where = qb.where();
			where.eq("app_type", App.AppType.BUILTIN);
			where.and();
			where.eq("isAdd", true);
			where.and();
			where.eq("is_delete", IsDelete.NO);
			WhereHelper.applyDefaultFilter(where);
			// servertype lives inside the serialized builtInAppInfo, so it is compared in memory
			// after decoding rather than in SQL.
			List<App> apps = prepareApps(qb.query());
			for (App app : apps) {
				if (null != app.builtInAppInfo && app.builtInAppInfo.servertype == servertype) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 更新已有对象
	 */
	public int updateApp(App app) throws SQLException {
		// Returns -1 for null, 0 when no row has this primary key, and otherwise ORMLite's
		// updated-row count; findById serves only as an existence check here.
		if (app == null) {
			return -1;
		}
		App dbApp = findById(app.getId());
		if (dbApp == null) {
			return 0;
		}
		Dao<App, Integer> appDao = DaoProvider.getDao(App.class);
		encodeBlobFields(app);
		return appDao.update(app);
	}

	/**
	 * Matches app_id, not the primary key.
	 */
	public App findAddedAppByAppId(long appId) throws SQLException {
		Dao<App, Integer> dao = DaoProvider.getDao(App.class);
		QueryBuilder<App, Integer> queryBuilder = dao.queryBuilder();
		Where<App, Integer> where = queryBuilder.where();
		where.eq("isAdd", true);
		where.and();
		where.eq("is_delete", IsDelete.NO);
		where.and();
		where.eq("app_id", appId);
		WhereHelper.applyDefaultFilter(where);
		List<App> rets = queryBuilder.query();
		if (rets != null && rets.size() >= 1) {
			App app = rets.get(0);
			decodeBlobFields(app);
			return app;
		} else {
			return null;
		}

	}

	/**
	 * 增量新加待处理
	 */
	public boolean increaseNeedHandleCount(long appId, int increase) throws SQLException {
		boolean ret = false;
		Dao<App, Integer> dao = DaoProvider.getDao(App.class);
		QueryBuilder<App, Integer> queryBuilder = dao.queryBuilder();
		Where<App, Integer> where = queryBuilder.where();
		where.eq("app_id", appId);
		where.and();
		where.eq("is_delete", IsDelete.NO);
		WhereHelper.applyDefaultFilter(where);
		List<App> rets = queryBuilder.query();
		if (CollectionUtils.isNotEmpty(rets)) {
			App app = rets.get(0);
			// Example: a stored count of 2 with increase 3 becomes 5. The loaded row keeps its own
			// version, so saveApp's version check passes and it updates the row; the result is
			// true whenever a matching row exists.
			app.needHandleCount += increase;
			saveApp(app);
			ret = true;
		}
		return ret;
	}
}
