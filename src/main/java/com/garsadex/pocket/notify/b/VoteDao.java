/*
 * Keeps votes in the local notify_vote table. Only the JSON text columns are mapped, so the items
 * and myChoice lists are converted to and from JSON on every read and write.
 */
package com.garsadex.pocket.notify.b;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.notify.pojo.Vote;
import com.garsadex.pocket.notify.pojo.VoteItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 投票的本地表
 */
public class VoteDao {

	@SuppressWarnings("unchecked")
	private Dao<Vote, Long> dao() {
		// DaoProvider 按 Integer 主键声明, 投票表的主键是 long
		Dao dao = DaoProvider.getDao(Vote.class);
		return dao;
	}

	/**
	 * Returns null when no row has this id. A null JSON column leaves its list as the loaded
	 * object had it.
	 */
	public Vote queryById(long id) throws SQLException {
		Vote v = dao().queryForId(id);
		if (v != null) {
			Gson gson = new Gson();
			if (v.jsonItems != null) {
				v.items = gson.fromJson(v.jsonItems, new TypeToken<List<VoteItem>>() {
				}.getType());
			}
			if (v.jsonMyChoice != null) {
				v.myChoice = gson.fromJson(v.jsonMyChoice, new TypeToken<List<Integer>>() {
				}.getType());
			}
		}
		return v;
	}

	/**
	 * Both JSON columns are refreshed from the lists before writing, so a null list clears its
	 * column. createOrUpdate inserts, or replaces the row with the same id.
	 */
	public void save(Vote v) throws SQLException {
		Gson gson = new Gson();
		v.jsonItems = v.items == null ? null : gson.toJson(v.items);
		v.jsonMyChoice = v.myChoice == null ? null : gson.toJson(v.myChoice);
		dao().createOrUpdate(v);
	}
}
