/*
 * Sends task requests and turns the replies into callback data. Each public method fills only the
 * Req fields its action needs, then passes the Req to call. call sends it through JsonRequest.send
 * under MODULE with Rsp as the reply type, together with a Parser. The Parser reads the decoded
 * Rsp and builds the data for the callback. Most parsers replace missing lists with empty ones,
 * replace a missing version or rule with 0, and copy the caller's local id onto any task the
 * server returns.
 */
package com.garsadex.pocket.task.net;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.protobuf.PB_TaskFilter;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.pojo.TaskRule;
import com.garsadex.pocket.task.result.TaskFinishResult;
import com.garsadex.pocket.utils.task.request.JsonRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务的服务器请求：模块 35（完成、删除是 ActionCodes.TASK_FINISH / TASK_DELETE），JSON 包体
 * （协议版本 8）。应答的 result 不为 0 时按错误码回调。每个方法都在调用线程上阻塞，返回前回调。
 */
public class TaskNetApi {

	public static final int MODULE = 35;
	public static final int FINISH = ActionCodes.TASK_FINISH;
	public static final int DELETE = ActionCodes.TASK_DELETE;
	/**
	 * Actions 3 to 14 are built from MODULE with ActionCodes.build, while finish and delete reuse
	 * the codes defined in ActionCodes.
	 */
	public static final int CREATE = ActionCodes.build(MODULE, 3);
	public static final int UPDATE = ActionCodes.build(MODULE, 4);
	public static final int DETAIL = ActionCodes.build(MODULE, 5);
	public static final int LIST = ActionCodes.build(MODULE, 6);
	public static final int SYNC = ActionCodes.build(MODULE, 7);
	public static final int RESTART = ActionCodes.build(MODULE, 8);
	public static final int DELETE_MEMBER = ActionCodes.build(MODULE, 9);
	public static final int ADD_MEMBERS = ActionCodes.build(MODULE, 10);
	public static final int CONTACTS = ActionCodes.build(MODULE, 11);
	public static final int GET_RULE = ActionCodes.build(MODULE, 12);
	public static final int SET_RULE = ActionCodes.build(MODULE, 13);
	public static final int SEARCH = ActionCodes.build(MODULE, 14);

	/** 请求体 */
	public static class Req {
		public Task task;
		public Long taskId;
		public List<Long> taskIds;
		/**
		 * DETAIL sends the caller's local version here, and syncTask always sends 0.
		 */
		public Integer version;
		/** 本地已有的任务：key 为 serverId，value 为版本 */
		public List<KeyValueVo> known;
		public Integer listType;
		public Integer sortType;
		public Integer loadType;
		public Long memberId;
		public List<SimpleContact> members;
		public Integer operation;
		/**
		 * position carries the page cursor in fetchTaskContacts and the number of items to skip in
		 * search.
		 */
		public Long position;
		public Integer first;
		public Integer rule;
		public String keyword;
		public Integer limit;
	}

	/** 应答体 */
	public static class Rsp {
		/**
		 * One reply type for every action; each parser reads only the fields that belong to its
		 * action.
		 */
		public int result;
		public Task task;
		public List<Task> tasks;
		public List<Task> otherTasks;
		public List<Task> successTasks;
		public List<Task> unfinishedTasks;
		public List<Long> deletedIds;
		public Long version;
		public Task.TaskStatue status;
		public long finishId;
		public long finishTime;
		public List<TaskContactItem> contacts;
		public Integer rule;
	}

	/**
	 * Narrows JsonRequest.Parser to Rsp, so each anonymous parser receives the decoded reply
	 * together with the caller's callback.
	 */
	private interface Parser extends JsonRequest.Parser<Rsp> {
	}

	/** 创建任务（parentServerId 大于 0 时是子任务）：data 为服务器给了 serverId、版本的 Task */
	public static void createTask(final Task task, ResultCallback callback) {
		Req req = new Req();
		req.task = task;
		call(CREATE, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// A reply without a task is reported as invalid, because the caller expects the
				// server's copy carrying the new serverId and version.
				if (rsp.task == null) {
					CallbackUtils.invalidResponseCallback(cb);
				} else {
					// 本地 id 留给调用方
					rsp.task.id = task.id;
					CallbackUtils.successCallback(cb, rsp.task);
				}
			}
		});
	}

	/** 修改 task.ctrl 列出的字段：data 为新的版本（Long） */
	public static void updateTask(Task task, ResultCallback callback) {
		Req req = new Req();
		req.task = task;
		call(UPDATE, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// Reports 0 when the reply has no version, so the data passed on is never null.
				CallbackUtils.successCallback(cb, rsp.version == null ? Long.valueOf(0) : rsp.version);
			}
		});
	}

	/** 删除任务（连同子任务） */
	public static void deleteTasks(List<Long> ids, ResultCallback callback) {
		Req req = new Req();
		req.taskIds = ids;
		// noDataParser reports plain success and ignores the reply body.
		call(DELETE, req, callback, noDataParser());
	}

	/** 同 deleteTasks，由 TaskCallback 记下失败的请求以便重发 */
	public static void sendDelete(long taskId, ResultCallback callback) {
		List<Long> ids = new ArrayList<Long>();
		ids.add(taskId);
		deleteTasks(ids, callback);
	}

	/** 完成任务：data 为 TaskFinishResult */
	public static void finishTask(long taskId, ResultCallback callback) {
		Req req = new Req();
		req.taskId = taskId;
		// finishParser copies status, finishId and finishTime into a TaskFinishResult.
		call(FINISH, req, callback, finishParser());
	}

	/** 同 finishTask，由 TaskCallback 处理结果 */
	public static void sendFinish(long taskId, ResultCallback callback) {
		finishTask(taskId, callback);
	}

	/** 已完成的任务改回进行中：data 为 TaskFinishResult */
	public static void updateTaskStatus(long taskId, ResultCallback callback) {
		Req req = new Req();
		req.taskId = taskId;
		// RESTART uses the same finishParser, so reopening gives data of the same shape as
		// finishing.
		call(RESTART, req, callback, finishParser());
	}

	/** 任务详情；version 与服务器相同时 task 为 null：data 为 TaskNetResult */
	public static void fetchTaskDetail(long taskId, int version, ResultCallback callback) throws IOException {
		Req req = new Req();
		req.taskId = taskId;
		req.version = version;
		// Passes task and otherTasks on exactly as received, with no null replacement, so callers
		// must handle a null task.
		call(DETAIL, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				TaskNetResult r = new TaskNetResult();
				r.task = rsp.task;
				r.otherTasks = rsp.otherTasks;
				CallbackUtils.successCallback(cb, r);
			}
		});
	}

	/** 取一个任务的最新数据（总是完整返回）：data 为 Task */
	public static void syncTask(Task task, ResultCallback callback) throws IOException {
		Req req = new Req();
		// Asks by serverId and sends version 0 rather than the local version, which matches the
		// full task this method expects back.
		req.taskId = task.serverId;
		req.version = 0;
		// The local id is copied into a final variable so the anonymous parser can put it on the
		// returned task.
		final int localId = task.id;
		call(DETAIL, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				if (rsp.task == null) {
					CallbackUtils.invalidResponseCallback(cb);
				} else {
					rsp.task.id = localId;
					CallbackUtils.successCallback(cb, rsp.task);
				}
			}
		});
	}

	/**
	 * 任务列表（taskId 为 0 时是主任务，否则是它的子任务）；originTasks 是本地已有的，服务器据其版本
	 * 只返回有变化的和已删除的：data 为 TaskListResult
	 */
	public static void queryTaskList(PB_TaskFilter filter, int loadType, long taskId, List<Task> originTasks,
									 ResultCallback callback) {
		Req req = new Req();
		// With a null filter, listType and sortType stay null.
		if (filter != null) {
			req.listType = filter.list_type;
			req.sortType = filter.sort_type;
		}
		req.loadType = loadType;
		req.taskId = taskId;
		// toKnown leaves out null tasks and tasks that have no serverId yet, so unsaved local
		// tasks are never reported as known.
		req.known = toKnown(originTasks);
		call(LIST, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				TaskListResult r = new TaskListResult();
				// Each missing list becomes an empty one, so consumers of TaskListResult can
				// iterate without null checks.
				r.successTasks = rsp.successTasks == null ? new ArrayList<Task>() : rsp.successTasks;
				r.unfinishedTasks = rsp.unfinishedTasks == null ? new ArrayList<Task>() : rsp.unfinishedTasks;
				r.deletedIds = rsp.deletedIds == null ? new ArrayList<Long>() : rsp.deletedIds;
				CallbackUtils.successCallback(cb, r);
			}
		});
	}

	/** 按 (serverId, 版本) 核对：data 为 TaskSyncResult */
	public static void syncTasks(List<KeyValueVo> known, ResultCallback callback) {
		Req req = new Req();
		req.known = known;
		call(SYNC, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				TaskSyncResult r = new TaskSyncResult();
				r.deletedIds = rsp.deletedIds == null ? new ArrayList<Long>() : rsp.deletedIds;
				// The server puts changed tasks in rsp.tasks; here they become updatedTasks, and a
				// missing list becomes empty.
				r.updatedTasks = rsp.tasks == null ? new ArrayList<Task>() : rsp.tasks;
				CallbackUtils.successCallback(cb, r);
			}
		});
	}

	/** 退出（或移出）任务 */
	public static void deleteMember(long taskId, long memberId, ResultCallback callback) {
		Req req = new Req();
		req.taskId = taskId;
		req.memberId = memberId;
		call(DELETE_MEMBER, req, callback, noDataParser());
	}

	public static void addTaskMembers(long taskId, List<SimpleContact> members, ContactOperationOptions options,
									  ResultCallback callback) {
		Req req = new Req();
		req.taskId = taskId;
		req.members = members;
		// The operation is sent as the ordinal of ContactOperationOptions.TYPE_ADD, so reordering
		// that enum changes the value sent to the server.
		req.operation = ContactOperationOptions.TYPE_ADD.ordinal();
		call(ADD_MEMBERS, req, callback, noDataParser());
	}

	/**
	 * Puts the single member in a list and delegates to addTaskMembers.
	 */
	public static void addTaskMember(long taskId, SimpleContact member, ContactOperationOptions options,
									 ResultCallback callback) {
		List<SimpleContact> members = new ArrayList<SimpleContact>();
		members.add(member);
		addTaskMembers(taskId, members, options, callback);
	}

	/** 一页参与人（position 之后，first 为已取的条数）：list 为 TaskContactItem */
	public static void fetchTaskContacts(long taskId, long position, int first, ResultCallback callback) {
		Req req = new Req();
		req.taskId = taskId;
		req.position = position;
		req.first = first;
		call(CONTACTS, req, callback, new Parser() {
			// The page is set on a raw CallbackResult and delivered with cb.onResult directly
			// rather than through CallbackUtils, which is why unchecked warnings are suppressed.
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				ResultCallback.CallbackResult r = new ResultCallback.CallbackResult();
				r.list = rsp.contacts == null ? new ArrayList<TaskContactItem>() : rsp.contacts;
				cb.onResult(r);
			}
		});
	}

	/** 任务创建规则：data 为 Integer */
	public static void fetchRule(ResultCallback callback) {
		call(GET_RULE, new Req(), callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// A missing rule is reported as 0.
				CallbackUtils.successCallback(cb, rsp.rule == null ? Integer.valueOf(0) : rsp.rule);
			}
		});
	}

	public static void saveRule(TaskRule rule, ResultCallback callback) {
		Req req = new Req();
		// Only the int taskRule goes into the request.
		req.rule = rule.taskRule;
		call(SET_RULE, req, callback, noDataParser());
	}

	/**
	 * 搜索我能看到的、内容含关键字的任务（新的在前，跳过前 offset 条，最多 limit 条）：
	 * data 为 SearchPage（items 为 Task，不足 limit 条时到底）
	 */
	public static void search(String keyword, int limit, long offset, ResultCallback callback) {
		Req req = new Req();
		req.keyword = keyword;
		req.limit = limit;
		req.position = offset;
		// limit is copied into a final variable so the parser can tell whether a page came back
		// short.
		final int count = limit;
		call(SEARCH, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				List<Task> tasks = rsp.tasks == null ? new ArrayList<Task>() : rsp.tasks;
				// A short page marks the end. With limit 20, a reply of 12 tasks gives true;
				// exactly 20 gives false, so the caller asks again.
				CallbackUtils.successCallback(cb, new SearchPage(tasks, tasks.size() < count));
			}
		});
	}

	/**
	 * Builds the (serverId, version) pairs that let the server skip unchanged tasks.
	 */
	private static List<KeyValueVo> toKnown(List<Task> tasks) {
		List<KeyValueVo> known = new ArrayList<KeyValueVo>();
		if (tasks != null) {
			for (Task t : tasks) {
				// serverId 0 or below means the task is not on the server yet. For example, tasks
				// with serverIds 5 (version 2) and 0 give the single pair (5, 2).
				if (t != null && t.serverId > 0) {
					known.add(new KeyValueVo(t.serverId, t.version));
				}
			}
		}
		return known;
	}

	/**
	 * Shared by finishTask and updateTaskStatus; each call creates a new parser.
	 */
	private static Parser finishParser() {
		return new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				TaskFinishResult r = new TaskFinishResult();
				r.taskStatue = rsp.status;
				r.finishId = rsp.finishId;
				r.finishTime = rsp.finishTime;
				CallbackUtils.successCallback(cb, r);
			}
		};
	}

	private static Parser noDataParser() {
		return new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				CallbackUtils.successNoDataCallback(cb);
			}
		};
	}

	/**
	 * Every request passes through here, which fixes the module to MODULE and the reply type to
	 * Rsp.
	 */
	private static void call(int action, Req req, ResultCallback callback, Parser parser) {
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, parser);
	}
}
