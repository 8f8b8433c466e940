/*
 * Reads and writes local TwiceAttendItem rows through the ORMLite dao from DaoProvider. The
 * single-row queries use queryForFirst, so they return null when nothing matches. save keeps at
 * most one row per day and group by reusing the matching row's id.
 */
package com.garsadex.pocket.workattendance.dao;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 本地考勤记录（TwiceAttendItem）的存取
 */
public class TwiceAttendDao {

	private Dao<TwiceAttendItem, Integer> dao() {
		return DaoProvider.getDao(TwiceAttendItem.class);
	}

	/**
	 * Sorted by day descending, so this returns the group's latest day.
	 */
	public TwiceAttendItem queryByServerId(long serverId) throws SQLException {
		return dao().queryBuilder().orderBy(TwiceAttendItem.FIELD_DAY, false).where()
				.eq(TwiceAttendItem.FIELD_SERVER_ID, serverId).queryForFirst();
	}

	/**
	 * Exact match on the day start; if several groups have a row for that day, which one comes
	 * first is not ordered.
	 */
	public TwiceAttendItem queryByDay(long dayStart) throws SQLException {
		return dao().queryBuilder().where().eq(TwiceAttendItem.FIELD_DAY, dayStart).queryForFirst();
	}

	/**
	 * Newest day first.
	 */
	public List<TwiceAttendItem> queryAll() throws SQLException {
		return dao().queryBuilder().orderBy(TwiceAttendItem.FIELD_DAY, false).query();
	}

	/**
	 * 同一天、同一考勤组的记录只保留一条
	 */
	public void save(TwiceAttendItem item) throws SQLException {
		// Reusing the existing id makes createOrUpdate update that row; without it, repeated saves
		// would add duplicate rows for the same day and group.
		TwiceAttendItem old = dao().queryBuilder().where().eq(TwiceAttendItem.FIELD_DAY, item.day).and()
				.eq(TwiceAttendItem.FIELD_SERVER_ID, item.serverId).queryForFirst();
		if (old != null) {
			item.id = old.id;
		}
		dao().createOrUpdate(item);
	}
}
