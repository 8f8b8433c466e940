/*
 * Reads and writes per-user settings, keyed by module and option, through the PersonalConfigure
 * DAO. The matching helper treats a null option and an empty one as the same key, and save relies
 * on it to update the existing row instead of adding a second one. query and queryList log an
 * SQLException and return null or an empty list; the other methods throw it.
 */
package com.garsadex.pocket.common.dao;

import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人配置表：同一模块、同一 option 只存一条。
 */
public class PersonalConfigureDao {

	/**
	 * Holds no state; each call fetches the DAO again.
	 */
	public static final PersonalConfigureDao INSTANCE = new PersonalConfigureDao();

	private Dao<PersonalConfigure, Integer> dao() {
		return DaoProvider.getDao(PersonalConfigure.class);
	}

	/**
	 * 已有同模块同 option 的配置时更新它，否则新增；返回本地 id。
	 */
	public long save(PersonalConfigure config, ConfigureModule module) throws SQLException {
		// Set before the lookup so the stored row has the same module that was matched.
		config.configureModule = module;
		PersonalConfigure old = find(module, config.configureOption);
		if (old != null) {
			// Reusing the old id turns the write into an update of that row; for example, old.id 7
			// makes update rewrite row 7.
			config.id = old.id;
			dao().update(config);
		} else {
			dao().create(config);
		}
		return config.id;
	}

	public PersonalConfigure query(ConfigureModule module, String option) {
		try {
			return find(module, option);
		} catch (SQLException e) {
			AppLogger.error("PersonalConfigureDao", e);
			return null;
		}
	}

	public List<PersonalConfigure> queryList(ConfigureModule module) {
		try {
			return dao().queryBuilder().where().eq("configure_module", module).query();
		} catch (SQLException e) {
			AppLogger.error("PersonalConfigureDao", e);
			return new ArrayList<PersonalConfigure>();
		}
	}

	public List<PersonalConfigure> queryListForList(List<ConfigureModule> modules) throws SQLException {
		// Returns an empty list for null or empty input instead of building an IN clause with no
		// values.
		if (modules == null || modules.isEmpty()) {
			return new ArrayList<PersonalConfigure>();
		}
		return dao().queryBuilder().where().in("configure_module", modules).query();
	}

	public int count(ConfigureModule module, String option) throws SQLException {
		QueryBuilder<PersonalConfigure, Integer> qb = dao().queryBuilder();
		matching(qb.where(), module, option);
		// countOf gives a long, which is narrowed to int.
		return (int) qb.countOf();
	}

	/**
	 * 本地 id 为 id 的配置的版本号；没有这条配置时为 -1。
	 */
	public int getVersion(Class<PersonalConfigure> clazz, int id) throws SQLException {
		// Uses the DAO for clazz instead of dao(); the result is -1 when no row has this id.
		Dao<PersonalConfigure, Integer> d = DaoProvider.getDao(clazz);
		PersonalConfigure c = d.queryForId(id);
		return c == null ? -1 : c.version;
	}

	public void delete(int id) throws SQLException {
		dao().deleteById(id);
	}

	private PersonalConfigure find(ConfigureModule module, String option) throws SQLException {
		QueryBuilder<PersonalConfigure, Integer> qb = dao().queryBuilder();
		matching(qb.where(), module, option);
		// Gives the first matching row, or null when none matches.
		return qb.queryForFirst();
	}

	/**
	 * For a blank option, the OR clause is built after the module clause and and(2) joins the last
	 * two clauses, giving module = ? AND (option IS NULL OR option = ''); otherwise it gives
	 * module = ? AND option = ?.
	 */
	private static void matching(Where<PersonalConfigure, Integer> where, ConfigureModule module, String option)
			throws SQLException {
		where.eq("configure_module", module);
		// 没有 option（null）与空 option（""）是同一条：两种写法的调用方都有
		if (option == null || option.length() == 0) {
			where.or(where.isNull("configure_option"), where.eq("configure_option", ""));
			where.and(2);
		} else {
			where.and().eq("configure_option", option);
		}
	}
}
