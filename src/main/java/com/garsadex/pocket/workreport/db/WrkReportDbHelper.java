/*
 * Local storage of WrkReport rows through an ORMLite Dao from DaoProvider, used through one shared
 * instance. It can insert a row, overwrite a row by id, read a row by id, and list the rows whose
 * sending has not succeeded.
 */
package com.garsadex.pocket.workreport.db;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.j256.ormlite.dao.Dao;

import com.garsadex.pocket.common.pojo.SendStatus;

import java.sql.SQLException;
import java.util.List;

/**
 * 工作报告的本地存取。
 */
public class WrkReportDbHelper {

	private static final WrkReportDbHelper instance = new WrkReportDbHelper();

	public static WrkReportDbHelper getInstance() {
		return instance;
	}

	/**
	 * The Dao is fetched from DaoProvider on every call rather than kept in a field.
	 */
	private Dao<WrkReport, Integer> dao() {
		return DaoProvider.getDao(WrkReport.class);
	}

	/** 写入一条新报告，返回本地 id */
	public int insert(WrkReport report) throws SQLException {
		dao().create(report);
		// Returns whatever id the object holds once create has run.
		return report.id;
	}

	/** 用 report 覆盖本地 id 为 id 的那一行，返回改动的行数 */
	public int update(WrkReport report, int id) throws SQLException {
		// The id is set on the object first because ORMLite's update finds the row by the object's
		// id; the result is 0 when no row has that id.
		report.id = id;
		return dao().update(report);
	}

	/** 还没发送成功的报告（发送中或失败），新的在前 */
	public List<WrkReport> queryUnsent() throws SQLException {
		// Any status other than SUCCESS counts as unsent, and rows sort by report_date, newest
		// first.
		return dao().queryBuilder().orderBy("report_date", false).where().ne("send_status", SendStatus.SUCCESS).query();
	}

	public WrkReport queryById(int id) throws SQLException {
		return dao().queryForId(id);
	}
}
