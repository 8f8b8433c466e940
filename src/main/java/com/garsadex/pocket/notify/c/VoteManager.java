/*
 * Sends vote requests (save, fetch, cast) to the server and caches every returned Vote through
 * VoteDao. Each public method builds a Req and hands it to call(). call() starts a thread, sends
 * the JSON request and, when the reply holds a vote, saves it locally. A Done subclass then
 * decides what the callback receives. Input checks fail through the callback on the caller's
 * thread before any thread starts.
 */
package com.garsadex.pocket.notify.c;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.b.VoteDao;
import com.garsadex.pocket.notify.net.NotifyRequests;
import com.garsadex.pocket.notify.pojo.Vote;
import com.garsadex.pocket.utils.task.request.JsonRequest;

import java.sql.SQLException;
import java.util.List;

/**
 * 投票: 服务器(模块 45 的投票动作, JSON 包体)加本地表 VoteDao。回调在后台线程上。
 */
public class VoteManager {

	private static final String TAG = "VoteManager";
	/**
	 * These codes are built on NotifyRequests.MODULE like the module's other actions, using
	 * numbers 11 to 13.
	 */
	public static final int SAVE = ActionCodes.build(NotifyRequests.MODULE, 11);
	public static final int GET = ActionCodes.build(NotifyRequests.MODULE, 12);
	public static final int CAST = ActionCodes.build(NotifyRequests.MODULE, 13);

	/** 请求体 */
	public static class Req {
		public Vote vote;
		public Long voteId;
		public List<Integer> choice;
	}

	/** 应答体 */
	public static class Rsp {
		public int result;
		public Vote vote;
	}

	/** 保存新投票: 成功时 data 为服务器给的投票编号(Long) */
	public void saveVote(final Vote vote, final ResultCallback cb) {
		// A vote needs a type and at least one item. Otherwise the callback gets
		// CODE_INVALID_PARAM and nothing is sent.
		if (vote == null || vote.items == null || vote.items.isEmpty() || vote.type == null) {
			CallbackUtils.errorCallback(cb, CallbackUtils.CODE_INVALID_PARAM);
			return;
		}
		Req req = new Req();
		req.vote = vote;
		call(SAVE, req, new Done() {
			@Override
			void onVote(Vote saved, ResultCallback callback) {
				// Only the server-assigned id is passed on, boxed as a Long.
				CallbackUtils.successCallback(callback, Long.valueOf(saved.id));
			}
		}, cb);
	}

	/** 从服务器取投票(含各项得票数): data 为 Vote */
	public void getVote(long voteId, ResultCallback cb) {
		Req req = new Req();
		req.voteId = voteId;
		call(GET, req, new Done() {
			@Override
			void onVote(Vote vote, ResultCallback callback) {
				CallbackUtils.successCallback(callback, vote);
			}
		}, cb);
	}

	/** 投票: choice 为选中的 subId; data 为投票后的 Vote */
	public void vote(long voteId, List<Integer> choice, ResultCallback cb) {
		// A null or empty choice list is rejected before sending.
		if (choice == null || choice.isEmpty()) {
			CallbackUtils.errorCallback(cb, CallbackUtils.CODE_INVALID_PARAM);
			return;
		}
		Req req = new Req();
		req.voteId = voteId;
		req.choice = choice;
		call(CAST, req, new Done() {
			@Override
			void onVote(Vote vote, ResultCallback callback) {
				CallbackUtils.successCallback(callback, vote);
			}
		}, cb);
	}

	/**
	 * Chooses what each action passes to the callback once the returned vote has been cached.
	 */
	private abstract static class Done {
		abstract void onVote(Vote vote, ResultCallback callback);
	}

	private void call(final int action, final Req req, final Done done, final ResultCallback cb) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JsonRequest.send(45, action, req, Rsp.class, cb, new JsonRequest.Parser<Rsp>() {
					@Override
					public void parse(Rsp rsp, ResultCallback callback) {
						// A reply without a vote is reported as an invalid response and is not
						// cached.
						if (rsp.vote == null) {
							CallbackUtils.invalidResponseCallback(callback);
							return;
						}
						// A failed local save is only logged. The callback still receives the
						// server's vote.
						try {
							new VoteDao().save(rsp.vote);
						} catch (SQLException e) {
							AppLogger.error(TAG, e);
						}
						done.onVote(rsp.vote, callback);
					}
				});
			}
		}, "vote").start();
	}
}
