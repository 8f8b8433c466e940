/*
 * Keeps work notifications in the local NotifyDao table in step with the server through
 * NotifyRequests, for both received notifications and ones the user sent. Reads come from local
 * rows. The range queries call back twice: first with the local page, then, from a background
 * thread, with the same page re-read after syncList has stored the server page. Favorite, read and
 * revoke go to the server first and change the local row only on success. send stores the row as
 * SENDING, then submit records the server's answer and a broadcast reports the outcome.
 */
package com.garsadex.pocket.notify.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.net.NotifyNetItem;
import com.garsadex.pocket.notify.net.NotifyRequests;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.vo.NotifyItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作通知: 本地表 NotifyDao 加服务器(NotifyRequests)。
 * 分页: reachTime 小于等于 0 时取最新一页, 否则取时间早于 reachTime 的一页, 按时间从新到旧。
 * "After" 的方法是我发出的通知, 其余是我收到的通知。
 */
public class NotifyService {

	private static final String TAG = "NotifyService";

	/**
	 * Shared DAO instance. Every method here reads and writes this table, so a sync made by one
	 * call is seen by the next local query.
	 */
	private final NotifyDao dao = NotifyDao.INSTANCE;

	// ---------------- 查询 ----------------

	/** 按服务器编号取一条: 本地有就用本地的, 否则先从服务器取回存下; 结果的 source 为 LOCALE */
	public void getNotification(final long serverId, final DataCallback cb) {
		background(new Runnable() {
			@Override
			public void run() {
				DataCallback.DataResult<Notification> r = new DataCallback.DataResult<Notification>();
				// source stays LOCALE even when the row had to be fetched, because fetch stores it
				// and returns the re-read local row.
				r.source = DataCallback.ResultSource.LOCALE;
				try {
					Notification n = dao.queryBySid(serverId);
					if (n == null) {
						n = fetch(serverId);
					}
					// Missing both locally and on the server, or the request failed: the result is
					// an invalid-response error with data left null.
					if (n == null) {
						r.isError = true;
						r.errorCode = CallbackUtils.CODE_INVALID_RESPONSE;
					}
					r.data = n;
				} catch (SQLException e) {
					r.isError = true;
					r.errorCode = CallbackUtils.CODE_SQL;
				}
				// Reached in every case, including SQL failure, and always on the background
				// thread.
				cb.onResult(r);
			}
		});
	}

	/** 从服务器取一条并存到本地; 失败时为 null */
	public Notification fetch(long serverId) throws SQLException {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.serverId = serverId;
		// The callback fills this list. Reading it right after call assumes NotifyRequests.call
		// delivered the result on this thread before returning.
		final List<Notification> holder = new ArrayList<Notification>();
		NotifyRequests.call(NotifyRequests.GET, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (!result.isError && ((NotifyRequests.Rsp) result.data).item != null) {
					holder.add(((NotifyRequests.Rsp) result.data).item);
				}
			}
		});
		// A server error and an empty item both end here, so a null return does not tell them
		// apart.
		if (holder.isEmpty()) {
			return null;
		}
		Notification n = holder.get(0);
		// A server-side own flag is kept. The row is also marked own when createdBy equals the
		// current user id, e.g. createdBy "42" with user 42.
		n.own = n.own || isMine(n);
		keepLocalFlags(n);
		dao.insertOrUpdate(n);
		// Re-reads by server id, so the returned object is the stored row with its local id.
		return dao.queryBySid(serverId);
	}

	/** 收到的通知: 先回调本地一页(LOCALE), 再从服务器取这一页存下后回调(NET) */
	public void queryNotifyRange(long reachTime, int limit, DataCallback cb) {
		queryRange(false, reachTime, limit, cb);
	}

	/** 我发出的通知: 先回调本地一页(LOCALE), 再从服务器取这一页存下后回调(NET) */
	public void queryNotifyRangeAfter(long reachTime, int limit, DataCallback cb) {
		queryRange(true, reachTime, limit, cb);
	}

	private void queryRange(final boolean own, final long reachTime, final int limit, final DataCallback cb) {
		DataCallback.DataResult<List<NotifyItem>> local = new DataCallback.DataResult<List<NotifyItem>>();
		local.source = DataCallback.ResultSource.LOCALE;
		try {
			local.data = toItems(dao.queryPage(own, reachTime, limit));
		} catch (SQLException e) {
			local.isError = true;
			local.errorCode = CallbackUtils.CODE_SQL;
		}
		// The local page is delivered on the caller's thread before any network work starts.
		cb.onResult(local);
		// The second callback comes later on a new thread, so cb must handle both threads and both
		// sources.
		background(new Runnable() {
			@Override
			public void run() {
				DataCallback.DataResult<List<NotifyItem>> net = new DataCallback.DataResult<List<NotifyItem>>();
				net.source = DataCallback.ResultSource.NET;
				ResultCallback.CallbackResult<NotifyRequests.Rsp> r = syncList(own, reachTime, limit);
				// On a server error the page is not re-read, and the caller keeps the LOCALE page
				// it already got.
				if (r.isError) {
					net.isError = true;
					net.errorCode = r.errorCode;
				} else {
					try {
						// Re-reads locally rather than using the response, so the NET page has
						// local ids and delete flags and uses the same query as the LOCALE page.
						net.data = toItems(dao.queryPage(own, reachTime, limit));
					} catch (SQLException e) {
						net.isError = true;
						net.errorCode = CallbackUtils.CODE_SQL;
					}
				}
				cb.onResult(net);
			}
		});
	}

	/**
	 * 收到的通知的一页, 从服务器(在调用线程上): list 为各条的状态(NotifyNetItem), data 为 NotifyItem 列表
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void queryNotifyPage(long reachTime, int count, ResultCallback cb) {
		// Also stores the page locally through syncList, but the result is built from the response
		// items in the server's order.
		ResultCallback.CallbackResult<NotifyRequests.Rsp> r = syncList(false, reachTime, count);
		if (r.isError) {
			CallbackUtils.errorCallback(cb, r.errorCode);
			return;
		}
		// A raw result lets list and data hold different element types.
		ResultCallback.CallbackResult result = new ResultCallback.CallbackResult();
		List<NotifyNetItem> states = new ArrayList<NotifyNetItem>();
		List<NotifyItem> items = new ArrayList<NotifyItem>();
		if (r.data.items != null) {
			for (Notification n : r.data.items) {
				// toNetItem copies status and counts, so the caller can refresh row state without
				// another query.
				states.add(toNetItem(n));
				items.add(NotifyItem.Factory.fromNotification(n));
			}
		}
		result.list = states;
		result.data = items;
		cb.onResult(result);
	}

	/** 我发出的通知的一页, 从本地(在调用线程上): data 为 NotifyItem 列表 */
	public void queryNotifyPageAfter(long reachTime, int count, ResultCallback cb) {
		try {
			// Local only. Nothing is fetched, so rows not yet synced are not in the page.
			CallbackUtils.successCallback(cb, toItems(dao.queryPage(true, reachTime, count)));
		} catch (SQLException e) {
			CallbackUtils.sqlExceptionErrorCallback(cb);
		}
	}

	/**
	 * 本地收到的未读通知, limit 小于等于 0 为全部: data 为 NotifyItem 列表。
	 * onUiThread 为 false 时在调用线程上回调(返回前已回调), 为 true 时在主线程上回调。
	 */
	public void queryNotifyItems(long reachTime, int limit, final ResultCallback cb, boolean onUiThread) {
		// With onUiThread true, cb is wrapped so the result, built here on the calling thread, is
		// posted to the main looper and arrives after this method returns.
		final ResultCallback target = !onUiThread ? cb : new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						cb.onResult(result);
					}
				});
			}
		};
		try {
			// unread filters the page after paging, so fewer than limit items can come back even
			// when older unread rows exist.
			CallbackUtils.successCallback(target, unread(dao.queryPage(false, reachTime, limit)));
		} catch (SQLException e) {
			CallbackUtils.sqlExceptionErrorCallback(target);
		}
	}

	/**
	 * 从服务器同步收到的通知, 再回调本地的未读通知: list 为 NotifyItem 列表。
	 * onUiThread 为 true 时在主线程上回调。
	 */
	public void loadUntreatedNotifies(final long reachTime, final int limit, final ResultCallback cb, final boolean onUiThread) {
		background(new Runnable() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public void run() {
				// Syncs first, then reads locally. A failed sync reports its error instead of the
				// cached unread list.
				ResultCallback.CallbackResult<NotifyRequests.Rsp> r = syncList(false, reachTime, limit);
				final ResultCallback.CallbackResult result = new ResultCallback.CallbackResult();
				if (r.isError) {
					result.isError = true;
					result.errorCode = r.errorCode;
				} else {
					try {
						// The items go in list, not data, unlike in queryNotifyItems.
						result.list = unread(dao.queryPage(false, reachTime, limit));
					} catch (SQLException e) {
						result.isError = true;
						result.errorCode = CallbackUtils.CODE_SQL;
					}
				}
				if (onUiThread) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							cb.onResult(result);
						}
					});
				} else {
					cb.onResult(result);
				}
			}
		});
	}

	/** 未读通知数(在调用线程上回调): data 为 Integer */
	public void queryUnreadCount(ResultCallback cb) {
		try {
			// The long count is narrowed to int with a cast.
			CallbackUtils.successCallback(cb, Integer.valueOf((int) dao.countUnread()));
		} catch (SQLException e) {
			CallbackUtils.sqlExceptionErrorCallback(cb);
		}
	}

	/** 从服务器同步最新一页收到的通知; cb 可为空 */
	public void refresh(final ResultCallback cb) {
		background(new Runnable() {
			@Override
			public void run() {
				// -1 selects the newest page (reachTime at most 0). The raw result, error or not,
				// goes to cb unchanged.
				ResultCallback.CallbackResult<NotifyRequests.Rsp> r = syncList(false, -1, 0);
				if (cb != null) {
					cb.onResult(r);
				}
			}
		});
	}

	/**
	 * 各条通知在服务器上的状态(在调用线程上), 并更新本地: data 为 NotifyNetItem 列表
	 */
	public void archiveByIds(List<Long> serverIds, ResultCallback cb) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.ids = new ArrayList<Long>();
		for (Long id : serverIds) {
			// Drops null and non-positive ids, e.g. [5, null, 0, -2, 9] sends [5, 9].
			if (id != null && id > 0) {
				req.ids.add(id);
			}
		}
		final List<ResultCallback.CallbackResult<?>> holder = new ArrayList<ResultCallback.CallbackResult<?>>();
		NotifyRequests.call(NotifyRequests.STATUS, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				holder.add(result);
			}
		});
		// Same assumption as in fetch: the callback has already run by the time call returns.
		ResultCallback.CallbackResult<?> r = holder.get(0);
		if (r.isError) {
			CallbackUtils.errorCallback(cb, r.errorCode);
			return;
		}
		List<NotifyNetItem> states = ((NotifyRequests.Rsp) r.data).states;
		// A missing states list counts as empty, so cb still gets success with an empty list.
		if (states == null) {
			states = new ArrayList<NotifyNetItem>();
		}
		for (NotifyNetItem s : states) {
			try {
				// Looks up by serverId when it is set, otherwise by id. toNetItem sets both to the
				// same value.
				Notification n = dao.queryBySid(s.serverId > 0 ? s.serverId : s.id);
				if (n != null) {
					n.status = s.status;
					n.readNum = s.readNum;
					n.replyNum = s.replyNum;
					dao.updateNotification(n);
				}
			} catch (SQLException e) {
				// A failed row update is only logged. The loop goes on, and cb still gets success
				// with all states.
				AppLogger.error(TAG, e);
			}
		}
		CallbackUtils.successCallback(cb, states);
	}

	// ---------------- 操作 ----------------

	/** 收藏或取消收藏 */
	public void setFavorite(final long serverId, final boolean favorite, final ResultCallback cb) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.serverId = serverId;
		req.favorite = favorite;
		// On server success, favorite is set on the local row if that row exists.
		callInBackground(NotifyRequests.FAVORITE, req, new LocalUpdate() {
			@Override
			void apply(Notification n) {
				n.favorite = favorite;
			}
		}, serverId, cb);
	}

	/** 撤回我发出的通知(之后可以重新编辑) */
	public void revokeNotify(final long serverId, final ResultCallback cb) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.serverId = serverId;
		callInBackground(NotifyRequests.REVOKE, req, new LocalUpdate() {
			@Override
			void apply(Notification n) {
				// The same status and sendStatus pair that syncList gives status-1 items, so this
				// local edit and a later sync agree.
				n.status = 1;
				n.sendStatus = SendStatus.FAILURE;
			}
		}, serverId, cb);
	}

	/** 标记为已读 */
	public void markRead(final long serverId, final ResultCallback cb) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.serverId = serverId;
		callInBackground(NotifyRequests.READ, req, new LocalUpdate() {
			@Override
			void apply(Notification n) {
				// complete true takes the row out of unread, which keeps only rows that are not
				// complete.
				n.complete = true;
			}
		}, serverId, cb);
	}

	/** 是否可以发通知: data 为 Boolean */
	public void checkWritePermission(final LoadCallback cb) {
		// onStart runs on the caller's thread before the request. The result arrives on the
		// background thread.
		cb.onStart();
		background(new Runnable() {
			@Override
			public void run() {
				NotifyRequests.call(NotifyRequests.CHECK_WRITE, new NotifyRequests.Req(), new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						if (result.isError) {
							cb.onResult(result);
						} else {
							// On success the data is only the allowed flag.
							CallbackUtils.successCallback(cb, ((NotifyRequests.Rsp) result.data).allowed);
						}
					}
				});
			}
		});
	}

	/**
	 * 保存一条新通知(或重新编辑的)并在后台发出; 结果以 NOTIFY_STATUS 广播
	 * (send_notify_id 本地 id, notify_id 服务器 id, send_status)。
	 */
	public void send(final Notification n) throws SQLException {
		// Set before the local write, so the stored row already shows SENDING and the current user
		// as creator.
		n.own = true;
		n.createdBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
		n.sendStatus = SendStatus.SENDING;
		// A given reach time is kept. Zero or negative takes the server clock.
		if (n.reachTime <= 0) {
			n.reachTime = ServerClock.getServerTime();
		}
		// A positive local id means a re-edited row, which is updated in place. Otherwise a new
		// row is inserted.
		if (n.id > 0) {
			dao.updateNotification(n);
		} else {
			dao.insert(n);
		}
		// Sending starts only after the local write has returned, so the SENDING row is already
		// stored when send returns.
		background(new Runnable() {
			@Override
			public void run() {
				ResultCallback cb = new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						Intent intent = new Intent(BroadcastActions.NOTIFY_STATUS);
						// Read inside the callback, after submit has copied the server id into n,
						// so a successful create reports the new server id.
						intent.putExtra("send_notify_id", n.id);
						intent.putExtra("notify_id", n.serverId);
						// The status travels as the enum name string, SUCCESS or FAILURE.
						intent.putExtra("send_status", result.isError ? SendStatus.FAILURE.name() : SendStatus.SUCCESS.name());
						MoaApplication.getInstance().sendBroadcast(intent);
					}
				};
				// A server id means the notification already exists remotely, so it is modified.
				// Otherwise it is created.
				if (n.serverId > 0) {
					modify(n, cb);
				} else {
					create(n, cb);
				}
			}
		});
	}

	/** 发出新通知(在调用线程上); 成功后本地记录带上服务器编号, 状态为 SUCCESS */
	public static void create(Notification n, ResultCallback cb) {
		submit(NotifyRequests.CREATE, n, cb);
	}

	/** 发出修改(撤回后重新编辑的)通知(在调用线程上) */
	public static void modify(Notification n, ResultCallback cb) {
		submit(NotifyRequests.MODIFY, n, cb);
	}

	private static void submit(int action, final Notification n, final ResultCallback cb) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.item = n;
		NotifyRequests.call(action, req, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				try {
					// On error only sendStatus changes. serverId and the times stay as they were.
					if (result.isError) {
						n.sendStatus = SendStatus.FAILURE;
					} else {
						Notification s = ((NotifyRequests.Rsp) result.data).item;
						// If the response item is absent, n keeps its own ids and times but is
						// still marked SUCCESS with status 0.
						if (s != null) {
							n.serverId = s.serverId;
							n.reachTime = s.reachTime;
							n.createTime = s.createTime;
							n.targetNum = s.targetNum;
						}
						n.status = 0;
						n.sendStatus = SendStatus.SUCCESS;
					}
					// Only rows already stored (id > 0) are written back. A notification never
					// inserted changes in memory only.
					if (n.id > 0) {
						NotifyDao.INSTANCE.updateNotification(n);
					}
				} catch (SQLException e) {
					AppLogger.error(TAG, e);
				}
				// cb may be null. On error it gets the server result as is. On success it gets the
				// updated n as data.
				if (cb != null) {
					if (result.isError) {
						cb.onResult(result);
					} else {
						CallbackUtils.successCallback(cb, n);
					}
				}
			}
		});
	}

	/** 通知提醒间隔(个人配置 DC_NOTIFY_REMIND, 毫秒); 没有设置时为 null */
	public static void query(ResultCallback2<Long> cb) {
		// Reads the personal setting with an empty default. configureJson must be a plain decimal
		// number, e.g. " 60000 " trims to 60000.
		PersonalConfigure c = PersonalConfigureService.get(ConfigureModule.DC_NOTIFY_REMIND, "");
		Long value = null;
		if (c != null && c.configureJson != null) {
			try {
				value = Long.valueOf(c.configureJson.trim());
			} catch (NumberFormatException e) {
				// A non-numeric value is logged and treated as not set, so cb gets null.
				AppLogger.error(TAG, e);
			}
		}
		// Always reported as success, with null when the setting is unset or unreadable.
		cb.onSuccess(value, null);
	}

	// ---------------- 内部 ----------------

	/** 从服务器取一页存到本地(在调用线程上); 服务器上已不在的本地记录不动 */
	private ResultCallback.CallbackResult<NotifyRequests.Rsp> syncList(boolean own, long before, int limit) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.own = own;
		req.before = before;
		req.limit = limit;
		// Same single-result holder as in fetch. holder.get(0) relies on the callback having run
		// during call.
		final List<ResultCallback.CallbackResult<NotifyRequests.Rsp>> holder = new ArrayList<ResultCallback.CallbackResult<NotifyRequests.Rsp>>();
		NotifyRequests.call(NotifyRequests.LIST, req, new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				holder.add((CallbackResult<NotifyRequests.Rsp>) result);
			}
		});
		ResultCallback.CallbackResult<NotifyRequests.Rsp> r = holder.get(0);
		if (!r.isError && r.data.items != null) {
			for (Notification n : r.data.items) {
				// Each item is tagged with the requested side, so sent and received notifications
				// stay apart locally.
				n.own = own;
				// 已撤回的(状态 1)保持失败, 列表上仍可重新发送或撤回后编辑
				n.sendStatus = n.status == 1 ? SendStatus.FAILURE : SendStatus.SUCCESS;
				try {
					// If the lookup fails, that item keeps whatever delete flag the server sent,
					// and the batch still goes ahead.
					keepLocalFlags(n);
				} catch (SQLException e) {
					AppLogger.error(TAG, e);
				}
			}
			try {
				// A failed batch write is only logged. r still reports success, so a following
				// re-read returns the old local rows.
				dao.batchInsertOrUpdate(r.data.items);
			} catch (SQLException e) {
				AppLogger.error(TAG, e);
			}
		}
		// Returned even on error, so callers can pass on its errorCode.
		return r;
	}

	/** 服务器列表不带本地才有的删除标记 */
	private void keepLocalFlags(Notification n) throws SQLException {
		// Rows not yet stored, or items without a server id, fall back to NO when the server left
		// the flag null.
		Notification old = n.serverId > 0 ? dao.queryBySid(n.serverId) : null;
		if (old != null) {
			n.isDelete = old.isDelete;
		} else if (n.isDelete == null) {
			n.isDelete = IsDelete.NO;
		}
	}

	private static boolean isMine(Notification n) {
		return String.valueOf(MoaApplication.getInstance().getCurrentUserId()).equals(n.createdBy);
	}

	/**
	 * Edit applied to a loaded local row. callInBackground saves the row afterwards.
	 */
	private abstract static class LocalUpdate {
		abstract void apply(Notification n);
	}

	private void callInBackground(final int action, final NotifyRequests.Req req, final LocalUpdate update,
								  final long serverId, final ResultCallback cb) {
		background(new Runnable() {
			@Override
			public void run() {
				NotifyRequests.call(action, req, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						// The local row changes only after server success and only if it is
						// already stored. cb may be null and otherwise gets the server result
						// either way.
						if (!result.isError) {
							try {
								Notification n = dao.queryBySid(serverId);
								if (n != null) {
									update.apply(n);
									dao.updateNotification(n);
								}
							} catch (SQLException e) {
								AppLogger.error(TAG, e);
							}
						}
						if (cb != null) {
							cb.onResult(result);
						}
					}
				});
			}
		});
	}

	private static NotifyNetItem toNetItem(Notification n) {
		NotifyNetItem s = new NotifyNetItem();
		// Both id and serverId get the server id, and time carries reachTime.
		s.id = n.serverId;
		s.serverId = n.serverId;
		s.readNum = n.readNum;
		s.replyNum = n.replyNum;
		s.status = n.status;
		s.time = n.reachTime;
		return s;
	}

	private static List<NotifyItem> toItems(List<Notification> list) {
		List<NotifyItem> items = new ArrayList<NotifyItem>();
		for (Notification n : list) {
			items.add(NotifyItem.Factory.fromNotification(n));
		}
		return items;
	}

	private static List<NotifyItem> unread(List<Notification> list) {
		List<NotifyItem> items = new ArrayList<NotifyItem>();
		for (Notification n : list) {
			// Unread means not complete and status 0, so revoked items (status 1) never appear.
			if (!n.complete && n.status == 0) {
				items.add(NotifyItem.Factory.fromNotification(n));
			}
		}
		return items;
	}

	private static void background(Runnable r) {
		// Each call gets a new thread. Concurrent calls have no order between them, and callbacks
		// run on these threads unless they are posted.
		new Thread(r, "notify").start();
	}
}
