/*
 * Static access to the local reply table through an ORMLite Dao. content and notifyWhom are not
 * columns, so every write first runs store to serialize them with Gson into jsonContent and
 * jsonNotifyWhom. Every read passes rows through load to parse them back. insertOrUpdate merges by
 * server id when one is set, and deleteSent removes only rows the server has numbered.
 */
package com.garsadex.pocket.reply.db.dao;

import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.reply.pojo.Reply;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 回复的本地表
 */
public class ReplyDao {

	private static Dao<Reply, Integer> dao() {
		return DaoProvider.getDao(Reply.class);
	}

	public static Reply queryById(int id) throws SQLException {
		return load(dao().queryForId(id));
	}

	public static Reply queryByServerId(long serverId) throws SQLException {
		return load(dao().queryBuilder().where().eq("server_id", serverId).queryForFirst());
	}

	/** 某些对象的全部回复, 按时间先后 */
	public static List<Reply> queryBySubjects(Reply.ReplyType type, Collection<Long> subSids) throws SQLException {
		if (subSids == null || subSids.isEmpty()) {
			return new ArrayList<Reply>();
		}
		// Sorted by created_time ascending; one in clause covers all given subject ids at once.
		List<Reply> list = dao().queryBuilder().orderBy("created_time", true).where().eq("reply_type", type).and()
				.in("sub_sid", subSids).query();
		for (Reply r : list) {
			load(r);
		}
		return list;
	}

	/** 有服务器编号的按它合并, 否则按本地 id; 返回本地 id */
	public static int insertOrUpdate(Reply reply) throws SQLException {
		// A positive server id looks for an existing row, and a match lends its local id so this
		// becomes an update, not a duplicate. E.g. serverId 57 stored as id 3 gives reply.id 3.
		Reply old = reply.serverId > 0 ? queryByServerId(reply.serverId) : null;
		if (old != null) {
			reply.id = old.id;
		}
		store(reply);
		// A zero id (never stored, or no match) creates a row; ORMLite writes the generated id
		// back into reply.id, which is returned.
		if (reply.id > 0) {
			dao().update(reply);
		} else {
			dao().create(reply);
		}
		return reply.id;
	}

	/** 删除对象的已发出的回复(服务器上没有的发送中/失败的保留) */
	public static int deleteSent(Reply.ReplyType type, Collection<Long> subSids) throws SQLException {
		if (subSids == null || subSids.isEmpty()) {
			return 0;
		}
		com.j256.ormlite.stmt.DeleteBuilder<Reply, Integer> db = dao().deleteBuilder();
		// The server_id > 0 condition is what spares rows whose server id is still 0.
		db.where().eq("reply_type", type).and().in("sub_sid", subSids).and().gt("server_id", 0L);
		return db.delete();
	}

	private static void store(Reply r) {
		Gson gson = new Gson();
		// A null object becomes a null column rather than the JSON text "null".
		r.jsonContent = r.content == null ? null : gson.toJson(r.content);
		r.jsonNotifyWhom = r.notifyWhom == null ? null : gson.toJson(r.notifyWhom);
	}

	private static Reply load(Reply r) {
		if (r == null) {
			return null;
		}
		Gson gson = new Gson();
		// A null column leaves the field untouched, which on a freshly queried row is null.
		if (r.jsonContent != null) {
			r.content = gson.fromJson(r.jsonContent, Reply.ContentJsonData.class);
		}
		if (r.jsonNotifyWhom != null) {
			// The TypeToken carries the List<Long> element type so Gson builds Longs, not Doubles.
			r.notifyWhom = gson.fromJson(r.jsonNotifyWhom, new TypeToken<List<Long>>() {
			}.getType());
		}
		return r;
	}
}
