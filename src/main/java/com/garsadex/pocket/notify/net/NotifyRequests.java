/*
 * Defines the notify module's action codes and one shared JSON request body and response body, and
 * sends requests through JsonRequest. A single Req class serves every action, so each caller fills
 * only the fields its action reads. Rsp likewise holds the fields of all replies, and which ones
 * are set depends on the action.
 */
package com.garsadex.pocket.notify.net;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.utils.task.request.JsonRequest;

import java.util.List;

/**
 * 工作通知的服务器请求: 模块 45, 包体为 JSON(协议版本 8)。调用在当前线程上阻塞。
 * 应答的 result 不为 0 时按错误回调(errorCode 为 result)。
 */
public class NotifyRequests {

	/**
	 * All action codes are built from this module number, including VoteManager's.
	 */
	public static final int MODULE = 45;
	public static final int LIST = ActionCodes.build(MODULE, 1);
	public static final int GET = ActionCodes.build(MODULE, 2);
	public static final int CREATE = ActionCodes.build(MODULE, 3);
	public static final int MODIFY = ActionCodes.build(MODULE, 4);
	public static final int REVOKE = ActionCodes.build(MODULE, 5);
	public static final int FAVORITE = ActionCodes.build(MODULE, 6);
	public static final int STATUS = ActionCodes.build(MODULE, 7);
	public static final int CHECK_WRITE = ActionCodes.build(MODULE, 8);
	public static final int SEARCH = ActionCodes.build(MODULE, 9);
	public static final int READ = ActionCodes.build(MODULE, 10);
	/**
	 * WRITERS lists who may send notifications. SET_WRITER grants or revokes that right for the
	 * request's serverId, with allowed choosing which.
	 */
	public static final int WRITERS = ActionCodes.build(MODULE, 15);
	public static final int SET_WRITER = ActionCodes.build(MODULE, 16);

	/** 请求体 */
	public static class Req {
		public Boolean own;
		public Long before;
		public Integer limit;
		public Long offset;
		public Long serverId;
		public Boolean favorite;
		public Boolean allowed;
		public List<Long> ids;
		public String keyword;
		public Notification item;
	}

	/** 应答体 */
	public static class Rsp {
		public int result;
		public Notification item;
		public List<Notification> items;
		public List<NotifyNetItem> states;
		public boolean allowed;
		/** 可以发通知的人 */
		public List<Long> pids;
		/** 1 还有更多 */
		public int hasMore;
	}

	/** 发送请求; 成功时回调的 data 为 Rsp */
	public static void call(int action, Req req, ResultCallback callback) {
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, null);
	}
}
