/*
 * Coordinates replies between the local ReplyDao table and the server's JSON module. createReply
 * saves a reply locally as sending; send then posts it with CREATE and saves it again as success
 * or failure, with any server id and time. queryNetReplies fetches with LIST and, like
 * mergeReplies, passes server replies to replace, which deletes the subjects' server-numbered
 * rows, reinserts the fresh ones and rereads the merged set. send and queryNetReplies do their
 * network work on the calling thread.
 */
package com.garsadex.pocket.reply.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.reply.db.dao.ReplyDao;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.reply.vo.ReplyVo;
import com.garsadex.pocket.utils.task.request.JsonRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 回复(评论、赞): 本地表 ReplyDao 加服务器(模块 61, JSON 包体)
 */
public class ReplyService {

	private static final String TAG = "ReplyService";
	public static final int MODULE = 61;
	/**
	 * Each action code combines the module with a per-module number through ActionCodes.build.
	 */
	public static final int CREATE = ActionCodes.build(MODULE, 1);
	public static final int LIST = ActionCodes.build(MODULE, 2);

	/** 请求体 */
	public static class Req {
		public Reply item;
		public Reply.ReplyType type;
		public List<Long> subSids;
	}

	/** 应答体 */
	public static class Rsp {
		public int result;
		public Reply item;
		public List<Reply> items;
	}

	/**
	 * 发表回复: 先存到本地(发送中), 再在后台发出; 成功时 data 为 ReplyLineVo
	 */
	public static void createReply(final Reply reply, final ResultCallback callback) {
		// Invalid input is reported through CallbackUtils before any thread starts.
		if (reply == null || reply.subSid <= 0 || reply.replyType == null) {
			CallbackUtils.errorCallback(callback, CallbackUtils.CODE_INVALID_PARAM);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Saved as sending first, so the reply has a local id and shows in local queries
				// while the request is in flight.
				reply.sendStatus = SendStatus.SENDING;
				try {
					ReplyDao.insertOrUpdate(reply);
				} catch (SQLException e) {
					AppLogger.error(TAG, e);
					// A failed local save stops here and nothing is sent.
					CallbackUtils.sqlExceptionErrorCallback(callback);
					return;
				}
				// send runs on this worker thread, so its network call does not block the caller.
				send(reply, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (result.isError) {
							callback.onResult(result);
						} else {
							// Success returns a list row built from the reply, after send has
							// filled in its server id and time.
							CallbackUtils.successCallback(callback, ReplyLineVo.from(reply));
						}
					}
				});
			}
		}, "reply").start();
	}

	/**
	 * 把回复发给服务器(在调用线程上), 结果写回本地: 成功时 data 为 ReplyVo
	 */
	public static void send(final Reply reply, final ResultCallback callback) {
		Req req = new Req();
		req.item = reply;
		call(CREATE, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// A non-error result that carries no item counts as a failure as well.
				Reply saved = result.isError ? null : ((Rsp) result.data).item;
				if (saved != null) {
					reply.serverId = saved.serverId;
					reply.createdTime = saved.createdTime;
				}
				// The row leaves the sending state in every outcome: server values when accepted,
				// FAILURE otherwise.
				reply.sendStatus = saved != null ? SendStatus.SUCCESS : SendStatus.FAILURE;
				try {
					// The reply keeps its local id from the first save, e.g. 7. If the server
					// returns serverId 900 and no row has it, id 7 stays and that row is updated.
					ReplyDao.insertOrUpdate(reply);
				} catch (SQLException e) {
					AppLogger.error(TAG, e);
					CallbackUtils.sqlExceptionErrorCallback(callback);
					return;
				}
				// Errors pass through unchanged, a success with no item is reported as an invalid
				// response, and otherwise ids and time go back in a ReplyVo.
				if (result.isError) {
					callback.onResult(result);
				} else if (saved == null) {
					CallbackUtils.invalidResponseCallback(callback);
				} else {
					ReplyVo vo = new ReplyVo();
					vo.id = reply.id;
					vo.serverId = reply.serverId;
					vo.subSid = reply.subSid;
					vo.createdTime = reply.createdTime;
					CallbackUtils.successCallback(callback, vo);
				}
			}
		});
	}

	/** 本地的回复, 按时间先后 */
	public static List<ReplyLineVo> queryLocalReplies(Reply.ReplyType type, Collection<Long> subSids) {
		try {
			return toLineVos(ReplyDao.queryBySubjects(type, subSids));
		} catch (SQLException e) {
			AppLogger.error(TAG, e);
			return new ArrayList<ReplyLineVo>();
		}
	}

	/**
	 * Same as queryLocalReplies; no server call happens here.
	 */
	public static List<ReplyLineVo> queryReplies(Reply.ReplyType type, Collection<Long> subSids) {
		return queryLocalReplies(type, subSids);
	}

	public static List<ReplyLineVo> queryRepliesBySid(Reply.ReplyType type, long subSid) {
		return queryLocalReplies(type, Collections.singletonList(subSid));
	}

	/**
	 * 用服务器给的回复替换这些对象本地已发出的回复(发送中、失败的保留): list 为合并后的全部
	 */
	public static ResultCallback.CallbackResult<ReplyLineVo> mergeReplies(Reply.ReplyType type, Collection<Long> subSids,
																		  List<ReplyLineVo> fresh) {
		// Each row becomes a Reply of the given type; a null list only deletes the sent rows.
		List<Reply> replies = new ArrayList<Reply>();
		if (fresh != null) {
			for (ReplyLineVo vo : fresh) {
				replies.add(toReply(type, vo));
			}
		}
		return replace(type, subSids, replies);
	}

	/** 从服务器取这些对象的回复并存到本地(在调用线程上): list 为合并后的全部 */
	public static ResultCallback.CallbackResult<ReplyLineVo> queryNetReplies(Reply.ReplyType type, Collection<Long> subSids) {
		Req req = new Req();
		req.type = type;
		// Copied into a new list, so a null subSids throws NullPointerException here.
		req.subSids = new ArrayList<Long>(subSids);
		// holder.get(0) below needs call to have delivered its result synchronously; an empty
		// holder would throw IndexOutOfBoundsException.
		final List<ResultCallback.CallbackResult<?>> holder = new ArrayList<ResultCallback.CallbackResult<?>>();
		call(LIST, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				holder.add(result);
			}
		});
		ResultCallback.CallbackResult<?> r = holder.get(0);
		// Only the error code carries over, into a result typed for list rows.
		if (r.isError) {
			ResultCallback.CallbackResult<ReplyLineVo> error = new ResultCallback.CallbackResult<ReplyLineVo>();
			error.isError = true;
			error.errorCode = r.errorCode;
			return error;
		}
		List<Reply> items = ((Rsp) r.data).items;
		// A response without items still runs replace, which clears the sent rows.
		return replace(type, subSids, items == null ? new ArrayList<Reply>() : items);
	}

	private static ResultCallback.CallbackResult<ReplyLineVo> replace(Reply.ReplyType type, Collection<Long> subSids,
																	  List<Reply> replies) {
		ResultCallback.CallbackResult<ReplyLineVo> result = new ResultCallback.CallbackResult<ReplyLineVo>();
		try {
			// Deleting first removes server replies that no longer exist; unsent local replies
			// survive because their server id is 0.
			ReplyDao.deleteSent(type, subSids);
			for (Reply reply : replies) {
				reply.replyType = type;
				reply.sendStatus = SendStatus.SUCCESS;
				// Reset so insertOrUpdate matches by server id or creates a row, never updating
				// whatever local id the input carried.
				reply.id = 0;
				ReplyDao.insertOrUpdate(reply);
			}
			// Reread from the table, so the list also holds the kept sending and failed replies,
			// in created-time order.
			result.list = toLineVos(ReplyDao.queryBySubjects(type, subSids));
		} catch (SQLException e) {
			AppLogger.error(TAG, e);
			result.isError = true;
			// On SQL failure the result carries CODE_SQL and no list.
			result.errorCode = CallbackUtils.CODE_SQL;
		}
		return result;
	}

	/**
	 * Only text and reply-to go into content; links and notifyWhom stay unset, and a null
	 * replyToName means no reply-to.
	 */
	private static Reply toReply(Reply.ReplyType type, ReplyLineVo vo) {
		Reply r = new Reply();
		r.serverId = vo.serverId;
		r.subSid = vo.subId;
		r.subUid = vo.subUid;
		r.replyType = type;
		r.replyKind = vo.replyKind;
		r.createdBy = vo.createdBy;
		r.createdTime = vo.createdTime;
		r.pics = vo.pics;
		r.content = new Reply.ContentJsonData();
		r.content.text = vo.text;
		if (vo.replyToName != null) {
			r.content.replyTo = new Reply.ContentJsonData.ReplyToJsonData();
			r.content.replyTo.name = vo.replyToName;
			r.content.replyTo.sid = vo.replyToSid;
		}
		return r;
	}

	private static List<ReplyLineVo> toLineVos(List<Reply> replies) {
		List<ReplyLineVo> list = new ArrayList<ReplyLineVo>();
		for (Reply r : replies) {
			list.add(ReplyLineVo.from(r));
		}
		return list;
	}

	/**
	 * Sends req as the JSON body for the action and parses the response into Rsp.
	 */
	private static void call(int action, Req req, ResultCallback callback) {
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, null);
	}
}
