/*
 * Keeps notes in the local table and exchanges them with the server as JSON requests on one
 * module. Every server call goes through call. Each callback writes the outcome to the local table
 * before reporting to the caller, so the table changes even if the caller has gone away. Req and
 * Rsp serve all three actions, and each action fills only the fields it needs.
 */
package com.garsadex.pocket.notepad.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.pojo.Note;
import com.garsadex.pocket.utils.task.request.JsonRequest;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * 记事: 本地表加服务器(模块 62, JSON 包体)。网络调用在调用线程上阻塞。
 */
public class NoteService {

	private static final String TAG = "NoteService";
	public static final int MODULE = 62;
	public static final int CREATE = ActionCodes.build(MODULE, 1);
	public static final int LIST = ActionCodes.build(MODULE, 2);
	public static final int GET = ActionCodes.build(MODULE, 3);

	/** 请求体 */
	public static class Req {
		public Note note;
		public Long gid;
		public Long serverId;
	}

	/** 应答体 */
	public static class Rsp {
		public int result;
		public Note note;
		public List<Note> notes;
	}

	private Dao<Note, Integer> dao() {
		return DaoProvider.getDao(Note.class);
	}

	/** 保存(id 为 0 时新建); 返回本地 id, 失败时为 -1 */
	public int update(Note note, int id) {
		try {
			// The id is set first: 0 inserts and stores the generated id back on note, while any
			// other value updates that row.
			note.id = id;
			dao().createOrUpdate(note);
			return note.id;
		} catch (SQLException e) {
			AppLogger.error(TAG, e);
			return -1;
		}
	}

	/** 会话 gid 的记事, 新的在前 */
	public List<Note> queryByGid(long gid) throws SQLException {
		return dao().queryBuilder().orderBy("created_time", false).where().eq("gid", gid).query();
	}

	public Note queryByServerId(long serverId) throws SQLException {
		return dao().queryBuilder().where().eq("server_id", serverId).queryForFirst();
	}

	/** 发给服务器; 成功时记下服务器编号, 状态为 SUCCESS, data 为 Note */
	public void send(final Note note, final ResultCallback callback) {
		Req req = new Req();
		req.note = note;
		call(CREATE, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// A success whose body has no note is treated as a failure for the local status.
				Note saved = result.isError ? null : ((Rsp) result.data).note;
				if (saved != null) {
					note.serverId = saved.serverId;
					note.createdTime = saved.createdTime;
				}
				note.sendStatus = saved != null ? SendStatus.SUCCESS : SendStatus.FAILURE;
				// The row is saved under its existing id whether or not the send worked; a note
				// first inserted as id 12 gets SUCCESS or FAILURE written into row 12.
				update(note, note.id);
				if (result.isError) {
					callback.onResult(result);
				} else if (saved == null) {
					CallbackUtils.invalidResponseCallback(callback);
				} else {
					CallbackUtils.successCallback(callback, note);
				}
			}
		});
	}

	/** 从服务器取会话 gid 的记事并存到本地: data 为 List&lt;Note&gt; */
	public void sync(long gid, final ResultCallback callback) {
		Req req = new Req();
		req.gid = gid;
		call(LIST, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					callback.onResult(result);
					return;
				}
				List<Note> notes = ((Rsp) result.data).notes;
				if (notes != null) {
					for (Note n : notes) {
						try {
							// Looking up by server id reuses an existing local row, so syncing the
							// same note twice updates it instead of adding a copy.
							Note old = queryByServerId(n.serverId);
							n.sendStatus = SendStatus.SUCCESS;
							update(n, old != null ? old.id : 0);
						} catch (SQLException e) {
							// A failed row is logged and the loop moves on to the next note.
							AppLogger.error(TAG, e);
						}
					}
				}
				// Also reached when the body has no list; the callback then gets null data.
				CallbackUtils.successCallback(callback, notes);
			}
		});
	}

	/** 一条记事: 本地有就用本地的, 否则从服务器取; data 为 Note */
	public void get(long serverId, final ResultCallback callback) {
		try {
			Note local = queryByServerId(serverId);
			if (local != null) {
				CallbackUtils.successCallback(callback, local);
				return;
			}
		} catch (SQLException e) {
			// A failed local lookup falls through to the server request.
			AppLogger.error(TAG, e);
		}
		Req req = new Req();
		req.serverId = serverId;
		call(GET, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				Note n = result.isError ? null : ((Rsp) result.data).note;
				if (result.isError) {
					callback.onResult(result);
				} else if (n == null) {
					CallbackUtils.invalidResponseCallback(callback);
				} else {
					n.sendStatus = SendStatus.SUCCESS;
					// Saved as a new row, so later calls to get find it locally.
					update(n, 0);
					CallbackUtils.successCallback(callback, n);
				}
			}
		});
	}

	private static void call(int action, Req req, ResultCallback callback) {
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, null);
	}
}
