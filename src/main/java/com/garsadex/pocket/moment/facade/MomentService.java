/*
 * Static entry point for the colleague-moment feature: posting and resending moments, building
 * feed pages from the local database or the server, loading single moments, managing categories
 * and the blacklist, deleting, and checking for unread posts. Asynchronous methods do their work
 * on a new Thread or BackgroundTask and report through a ResultCallback; the Local, Net and
 * getMoment methods return a CallbackResult directly. Network data flows one way: creators are
 * synced as contacts, moments are written to MomentDaoImpl on another thread, and MomentLineVo
 * items are built with replies merged in. Three pieces of static state are shared. A CallbackCache
 * holds the unfiltered first feed page, and two ConfigureCacheModel instances hold the category
 * list and the current user's blocked flag.
 */
package com.garsadex.pocket.moment.facade;

import android.text.TextUtils;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.app.service.AppCenterService;
import com.garsadex.pocket.cache.CallbackCache;
import com.garsadex.pocket.callback.wrapper.CallbackWrapper;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.request.RequestThrottle;
import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.common.service.BaseService;
import com.garsadex.pocket.common.service.ConfigureCacheModel;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.common.vo.AttachmentVoHelper;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moment.dao.MomentDaoImpl;
import com.garsadex.pocket.moment.net.CategoryResult;
import com.garsadex.pocket.moment.net.MomentListResult;
import com.garsadex.pocket.moment.net.MomentProtobufNet;
import com.garsadex.pocket.moment.pojo.Moment;
import com.garsadex.pocket.moment.pojo.MomentCategory;
import com.garsadex.pocket.moment.request.MomentFailedRequest;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.moment.vo.MomentSendResult;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.requestfailed.pojo.FailedRequest;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.TimeTracker;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.utils.BackgroundTask;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteException;

/**
 * 同事圈相关操作
 */
public class MomentService extends BaseService {
	/**
	 * Holds the sorted, reply-attached first page of the unfiltered feed under key 24582, and this
	 * static instance is shared by every caller. getMomentLineLocal reads and fills it, and
	 * fetchMomentLines overwrites it. createMomentByFile on success, deleteMomentNet and
	 * clearCache empty it, so the next first page is rebuilt from the database.
	 */
	private static CallbackCache cache = new CallbackCache();

	// 同步同事圈分组
	private static ConfigureCacheModel<MomentCategory> categorySync = new ConfigureCacheModel<MomentCategory>(
			"scmGetCategory",
			ConfigureModule.MOMENT_CATEGORIES,
			"sync_moment_category_failed", MomentCategory.class,
			MomentCategory[].class, true) {

		// Requests the category list from the server. An IOException raised while sending is
		// turned into the network-error callback, so the model hears about the failure through the
		// same callback.
		@Override
		protected void fetchRemoteImpl(ResultCallback callback) {
			try {
				MomentProtobufNet.getCategory(callback);
			} catch (IOException e) {
				CallbackUtils.netExceptionErrorCallback(callback);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected <T> void sendRequest(ResultCallback.CallbackResult<T> result, ResultCallback callback) {
			// Turns the server's CategoryResult into a respond call carrying the list and a
			// version. The version starts as the model's current one and is replaced only by a
			// non-negative server version. For example, current 5 with server -1 keeps 5, while
			// server 7 gives 7. Null data responds with a null list and the current version.
			if (!result.isError) {
				int version = getVersion();
				CategoryResult data = (CategoryResult) result.data;
				List<MomentCategory> list = null;
				if (data != null) {
					list = data.categories;
					version = (data.version >= 0) ? data.version : version;
				}
				respond(callback, null, list, version);
			} else {
				sendError(callback, result.errorCode);
			}
		}

		// Reports true once a personal configure record for MOMENT_CATEGORIES is stored locally.
		// getNormalCategory treats this as categories already being available, so it can skip the
		// network.
		@Override
		public boolean isEnabled() {
			return PersonalConfigureService.get(ConfigureModule.MOMENT_CATEGORIES, null) != null;
		}

	};

	// 检测是否被拉黑
	private static ConfigureCacheModel<Boolean> blackCheckSync = new ConfigureCacheModel<Boolean>(
			"scmBlackCheck",
			ConfigureModule.MOMENT_BLACK_CHECK,
			"sync_moment_black_check_failed", Boolean.class, false) {

		@SuppressWarnings("unchecked")
		@Override
		protected void fetchRemoteImpl(ResultCallback callback) {
			// Uses the same IOException handling as the category model: a failed send becomes the
			// network-error callback.
			try {
				MomentProtobufNet.checkBlack(callback);
			} catch (IOException e) {
				CallbackUtils.netExceptionErrorCallback(callback);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected <T> void sendRequest(ResultCallback.CallbackResult<T> result, ResultCallback callback) {
			// The blocked flag has no list, and it is saved with version -1, which is the same
			// value changeBlack uses when it stores the flag after a successful change.
			if (!result.isError) {
				respond(callback, (Boolean) result.data, null, -1);
			} else {
				sendError(callback, result.errorCode);
			}
		}
	};

	/**
	 * 发表同事圈 - 异步
	 * 
	 * @param moment
	 *            本地同事圈对象
	 * @param callback
	 *            回调信息<br>
	 *            成功：CallbackResult.data内含本地同事圈对象{@link Moment} moment值与传入的相同
	 */
	public static void createMoment(final Moment moment, final ResultCallback callback) {
		AppLogger.info("[createMomentNet]调用接口，参数：moment=" + moment);
		// With a null callback the call does nothing beyond the log line, so nothing is saved or
		// uploaded.
		if (callback == null)
			return;

		// A positive serverId means the server has already accepted this moment, so posting it
		// again through here is reported as invalid.
		if ((moment == null) || (moment.serverId > 0)) { // 参数非法或此对象已发送成功
			CallbackUtils.invalidResponseCallback(callback);
			return;
		}

		// Creator info, company id, type and SENDING status are set before the database write, so
		// the stored row already carries them when the callback fires.
		AttachmentConverter.setCreateInfo(moment);
		moment.did = MoaApplication.getInstance().getCompanyId();
		moment.momentType = Moment.MomentType.NORMAL;
		moment.sendStatus = SendStatus.SENDING;
		// 未指定发送范围时默认发给全体
		if (!CollectionUtils.isNotEmpty(moment.gids) && !CollectionUtils.isNotEmpty(moment.pids)) {
			// Group id 1 is used as the audience when neither gids nor pids has entries. For
			// example, gids null and pids empty gives gids [1], and pids is left as it was.
			moment.gids = new ArrayList<Long>();
			moment.gids.add(1L);
		}
		new Thread(new Runnable() { // 子线程执行

					@Override
					public void run() {
						try {
							// The returned row id is narrowed to int and stored in moment.id, so
							// later writes such as resend or createMomentByFile address the same
							// row. If the write throws SQLException, moment.id keeps its old value
							// and the flow still reports success and uploads.
							moment.id = (int) MomentDaoImpl.dao.insertOrUpdate(moment, moment.id);
							AppLogger.info("[createMomentNet]新建发送中的同事圈，moment.id=" + moment.id);
						} catch (SQLException e) {
							AppLogger.error("[createMomentNet]MomentDaoImpl.dao.insertOrUpdate异常", e);
						}
						// Success is reported right after the local save and before the upload
						// starts. Its data is the very Moment instance the caller passed in, now
						// holding the local id.
						CallbackUtils.successCallback(callback, moment);

						// 上传附件
						FileNetService.getInstance().upload(AttachmentConverter.collectPictures(moment.attachmentList), moment);
					}
				}).start();
	}

	/**
	 * 发表同事圈 - 文件形式上传 - 异步
	 * 
	 * @param moment
	 *            本地同事圈对象
	 * @param callback
	 *            回调信息<br>
	 *            成功：CallbackResult.data内含本地同事圈对象{@link Moment} moment值与传入的相同<br>
	 *            失败：无重发机制
	 */
	public static void createMomentByFile(final Moment moment, final ResultCallback callback) {
		AppLogger.info("[createMomentByFileNetService]调用接口");

		// Sends the moment itself on a BackgroundTask. The server's answer decides whether the
		// stored row becomes FAILURE or SUCCESS.
		new BackgroundTask() {

			@Override
			public void doWork() {
				try {
					MomentProtobufNet.add(moment, new ResultCallback() {

						@SuppressWarnings("unchecked")
						@Override
						public <T> void onResult(CallbackResult<T> result) {
							if (result.isError) { // 发送失败：重置发送状态
								// The row is rewritten by local id with FAILURE status and
								// serverId left unchanged. While serverId is not positive,
								// resend(localId) will route the row through createMoment again.
								moment.sendStatus = SendStatus.FAILURE;
								try {
									MomentDaoImpl.dao.insertOrUpdate(moment, moment.id);
									AppLogger.info("[createMomentByFileNetService]" + "发送失败，重置失败状态，moment.id="
											+ moment.id + ", errorCode=" + result.errorCode);
								} catch (SQLException e) {
									AppLogger.error("[createMomentByFileNetService]" + "MomentDaoImpl.dao.insertOrUpdate异常", e);
								}
								CallbackUtils.errorCallback(callback, result.errorCode);
							} else {
								// The server-assigned id, creation time and version overwrite the
								// local values before the row is rewritten, so the stored copy
								// matches the server.
								MomentSendResult sendResult = (MomentSendResult) result.data;
								moment.serverId = sendResult.serverId;
								moment.createdTime = sendResult.createdTime;
								moment.version = sendResult.version;
								moment.sendStatus = SendStatus.SUCCESS;
								try {
									MomentDaoImpl.dao.insertOrUpdate(moment, moment.id);
									AppLogger.info("[createMomentByFileNetService]" + "发送成功，重置成功状态, moment.id="
											+ moment.id + ", moment.serverId=" + moment.serverId);
								} catch (SQLException e) {
									AppLogger.error("[createMomentByFileNetService]" + "MomentDaoImpl.dao.insertOrUpdate异常", e);
								}
								// Emptying the first-page cache makes the next getMomentLineLocal
								// call rebuild that page from the database, where the new moment
								// now has a serverId.
								cache.clear();
								CallbackUtils.successCallback(callback, moment);
							}
						}
					});
				} catch (IOException e) { // 网络异常
					// A failure to send the request gives a network-error callback; any other
					// exception, including one raised in the result handler on this thread, gives
					// the general exception callback.
					AppLogger.error("[createMomentByFileNetService]" + "MomentProtobufNet.add异常", e);
					CallbackUtils.netExceptionErrorCallback(callback);
				} catch (Exception e) {
					AppLogger.error("[createMomentByFileNetService]" + "未知异常", e);
					CallbackUtils.exceptionCallback(callback);
				}
			}

		}.start();
	}

	/**
	 * 重发同事圈 - 异步
	 * 
	 * @param localId
	 *            同事圈的本地对应id
	 * @param callback
	 *            回调信息<br>
	 *            成功：CallbackResult.data内含本地同事圈对象{@link Moment} moment
	 */
	public static void resend(final int localId, final ResultCallback callback) {
		AppLogger.info("[resend]接口调用, localId=" + localId);

		// Only positive local ids are looked up; zero or negative ids are rejected before a thread
		// starts.
		if (localId <= 0) {
			CallbackUtils.invalidResponseCallback(callback);
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A missing row is reported as invalid. A row with a positive serverId is
					// already posted, so it is returned as success without sending anything.
					Moment moment = MomentDaoImpl.dao.queryById(localId);
					if (moment == null) {
						CallbackUtils.invalidResponseCallback(callback);
					} else {
						// Any other row, whether SENDING or FAILURE, goes back through
						// createMoment. That resets it to SENDING, rewrites the same row by
						// moment.id, reports success and uploads again on its own thread.
						if (moment.serverId > 0) { // 已发送成功
							CallbackUtils.successCallback(callback, moment);
						} else {
							// 发送中或失败：执行重发
							MomentService.createMoment(moment, callback);
						}
					}
				} catch (SQLException e) {
					AppLogger.error("[resend]MomentDaoImpl.dao.queryById异常", e);
					CallbackUtils.sqlExceptionErrorCallback(callback);
				}
			}
		}).start();
	}

	/**
	 * 获取同事圈列表 - 本地(同步)
	 * 
	 * @param fromSid
	 *            上次请求最后一条同事圈的serverId，小于等于0表示第一页
	 * @param count
	 *            请求条数
	 * @return 同事圈Vo列表:CallbackResult.list
	 */
	@SuppressWarnings("unchecked")
	public static ResultCallback.CallbackResult<MomentLineVo> getMomentLineLocal(long fromSid,
			int count) {
		AppLogger.info("[getMomentLineLocalSync]调用接口，参数：startServerId=" + fromSid + ", count="
				+ count);
		// On the first page (fromSid <= 0), unsent moments come first, followed by either the
		// cached page or a fresh query. Later pages include neither unsent moments nor the cache.
		TimeTracker.getInstance().start();
		CallbackResult<MomentLineVo> result = null;
		try {
			List<MomentLineVo> vos = new ArrayList<MomentLineVo>();
			// 加入未发送成功列表
			if (fromSid <= 0) {
				// Unsent moments are built with a null reply list, unlike the server-backed
				// moments below, which get their replies from ReplyService.
				List<MomentLineVo> unsuccessVos = MomentLineVo.MomentLineBuilder.buildList(
						MomentDaoImpl.dao.queryUnSuccess(), null);
				AppLogger.info("[getMomentLineLocalSync]unsuccessVos=" + unsuccessVos);
				vos.addAll(unsuccessVos);
			}

			// "全部领域"的第一页的数据使用缓存
			if (fromSid <= 0) {
				// A cache hit returns at once, so count is not applied and no timing lap is
				// logged. For example, 2 unsent moments plus 20 cached ones gives 22 items.
				Object obj = cache.get(24582);
				if (obj != null) {
					AppLogger.info("[getMomentLineLocalSync]使用了缓存");
					vos.addAll((List<MomentLineVo>) obj);
					result = new CallbackResult<MomentLineVo>();
					result.list = vos;
					return result;
				}
			}

			// 本地查库
			List<Moment> moments = MomentDaoImpl.dao.queryByPage(fromSid, count);
			// 提取同事圈的ServerId
			Set<Long> subjectSids = new HashSet<Long>();
			// Replies are looked up by serverId; collecting the ids into a Set drops any repeats.
			for (Moment moment : moments) {
				subjectSids.add(moment.serverId);
			}

			// 查询同事圈对应的评论列表
			List<ReplyLineVo> replyResult = ReplyService.queryLocalReplies(Reply.ReplyType.MOMENT, subjectSids);

			// 构造VO
			List<MomentLineVo> lineVos = MomentLineVo.MomentLineBuilder.buildList(moments, replyResult);
			// The page is sorted by MomentLineVo's natural order before caching, so cached and
			// freshly built pages come back in the same order. The unsent items added earlier stay
			// ahead of the page and are not part of this sort.
			Collections.sort(lineVos);

			// "全部领域"的第一页数据才缓存
			if (fromSid <= 0) {
				// Only the sorted server-backed part is cached. Unsent moments are queried again
				// on every first-page call.
				cache.put(24582, lineVos);
			}

			vos.addAll(lineVos);
			result = new ResultCallback.CallbackResult<MomentLineVo>();
			result.list = vos;

			TimeTracker.getInstance().logLap("test", "[getMomentLineLocalSync]接口消耗时间");
		} catch (SQLException e) {
			AppLogger.error("[getMomentLineLocalSync]MomentDaoImpl.dao.queryByPage异常", e);
			result = CallbackUtils.sqlExceptionResult();
		} catch (SQLiteException e) {
			// The JDBC SQLException and the sqlcipher SQLiteException both map to the same SQL
			// error result.
			AppLogger.error("[getMomentLineLocalSync]MomentDaoImpl.dao.queryByPage异常", e);
			result = CallbackUtils.sqlExceptionResult();
		}

		return result;
	}

	/**
	 * 获取同事圈列表 - 网络(同步)
	 * 
	 * @param fromSid
	 *            上次请求最后一条同事圈的serverId，小于等于0表示第一页
	 * @param count
	 *            请求条数
	 * @return 认证结果:CallbackResult.isError<br>
	 *         同事圈Vo列表:CallbackResult.list
	 */
	public static ResultCallback.CallbackResult<MomentLineVo> getMomentLineNet(
			List<MomentLineVo> waitAddVos, long fromSid, int count, boolean canOnlySelf,
			String category) {
		AppLogger.info("[getMomentLineNetSync]调用接口，参数：startServerId=" + fromSid + ", count=" + count
				+ ", isSendByMe=" + canOnlySelf + ", category=" + category);
		// 获得发送人筛选条件
		List<Long> senderIds = null;
		// With canOnlySelf set, the request is narrowed to the current user as the only sender.
		// Otherwise senderIds stays null, meaning no sender filter.
		if (canOnlySelf) {
			senderIds = new ArrayList<Long>();
			senderIds.add(MoaApplication.getInstance().getCurrentUserId());
		}

		// 获得领域条件
		List<String> categories = null;
		// A null or empty category leaves the list null, which means all categories. Together with
		// no sender filter and fromSid <= 0, this makes the call an unfiltered first page in
		// fetchMomentLines.
		if (!TextUtils.isEmpty(category)) {
			categories = new ArrayList<String>();
			categories.add(category);
		}

		return fetchMomentLines(waitAddVos, fromSid, count, senderIds, categories);
	}

	/**
	 * 从网络获取同事圈列表
	 * 
	 * @param waitAddVos
	 *            待添加的同事圈列表
	 * @param fromSid
	 *            上次请求最后一条同事圈的serverId，小于等于0表示第一页
	 * @param count
	 *            请求条数
	 * @param userIds
	 *            用户Id筛选条件,为<code>null</code>则不筛选，即所有用户
	 * @param tagIds
	 *            分组筛选条件,为<code>null</code>则不筛选，即所有领域
	 * @return
	 */
	private static ResultCallback.CallbackResult<MomentLineVo> fetchMomentLines(
			final List<MomentLineVo> waitAddVos, final long fromSid, final int count,
			final List<Long> userIds, final List<String> tagIds) {
		TimeTracker.getInstance().start();
		CallbackResult<MomentLineVo> result = null;
		try {
			// Only an unfiltered first-page request clears the unread check-point flag that
			// checkBySp reads and check writes.
			if (!CollectionUtils.isNotEmpty(userIds) && !CollectionUtils.isNotEmpty(tagIds)
					&& fromSid <= 0) {
				// 查看检查点标志清除
				MoaApplication.getInstance().getPreferences().saveBoolean("is_show_moment_check_point", false);
			}

			// Attachments on the caller's items are checked first. The comments of all items are
			// then gathered into one list for a single check.
			AttachmentVoHelper.checkAttachments(waitAddVos);
			if (CollectionUtils.isNotEmpty(waitAddVos)) {
				List<ReplyLineVo> attachmentVos = new ArrayList<ReplyLineVo>();
				for (MomentLineVo waitAddVo : waitAddVos) {
					if (CollectionUtils.isNotEmpty(waitAddVo.comments)) {
						attachmentVos.addAll(waitAddVo.comments);
					}
				}
				AttachmentVoHelper.checkAttachments(attachmentVos);
			}
			// 过滤待添加数据列表，剔除发送中或发送失败的
			final List<MomentLineVo> toCheckVos = new ArrayList<MomentLineVo>();
			if (CollectionUtils.isNotEmpty(waitAddVos)) {
				for (MomentLineVo waitAddVo : waitAddVos) {
					// Only items with a positive serverId are sent for version checking. Items
					// that are sending or failed are dropped here, and on the first page they are
					// read back from the database further down.
					if (waitAddVo.serverId > 0) {
						toCheckVos.add(waitAddVo);
					}
				}
			}

			// The result is created before the request so the callback can fill it through
			// finalResult. This same object is returned unless an exception replaces it.
			result = new ResultCallback.CallbackResult<MomentLineVo>();

			final CallbackResult<MomentLineVo> finalResult = result;
			TimeTracker.getInstance().start();
			// toIdTypeList turns the kept items into serverId/version pairs, or null when none are
			// kept.
			MomentProtobufNet.list(count, fromSid, toIdTypeList(toCheckVos), userIds, tagIds,
					new ResultCallback() {

						@SuppressWarnings("unchecked")
						@Override
						public <T> void onResult(CallbackResult<T> netResult) {
							if (netResult.isError) { // 失败回调
								finalResult.isError = true;
								finalResult.errorCode = netResult.errorCode;
							} else { // 成功回调
								// On success, creators are synced as contacts and deletions
								// reported by the server are dropped from toCheckVos and the
								// database. The new moments are written to the database on another
								// thread while the page is built here.
								final MomentListResult data = (MomentListResult) netResult.data;
								// 提取联系人数据
								cacheContacts(data.moments);

								// 移除列表中已删除的同事圈
								removeMoments(toCheckVos, data.deletedServerIds);

								// 同事圈数据备份到本地数据库（子线程）
								MomentService.runAsync(new Runnable() {

									@Override
									public void run() {
										try {
											MomentDaoImpl.dao.batchInsertOrUpdate(data.moments);
										} catch (SQLException e) {
											AppLogger.error(
													"[getMomentLineNetSync]MomentDaoImpl.dao.batchInsertOrUpdate异常",
													e);
										}
									}
								}, null);

								// 构造VO
								List<MomentLineVo> lineVos = MomentLineVo.MomentLineBuilder.buildList(
										data.moments, new ArrayList<ReplyLineVo>());
								// Fresh server copies win: a kept item whose serverId appears in
								// lineVos is removed before the merge and re-sort. For example,
								// kept ids {10, 8} and server ids {10, 9} merge into 8 from the
								// caller plus 9 and 10 from the server.
								removeDuplicates(toCheckVos, lineVos);
								if (lineVos != null) {
									toCheckVos.addAll(lineVos);
									Collections.sort(toCheckVos);
								}

								// When count is positive, the merged list is cut to count. For
								// example, count 20 with 23 merged items keeps the first 20 after
								// sorting. subList returns a view backed by toCheckVos.
								List<MomentLineVo> momentLineVos = toCheckVos;
								// 丢弃多余的数据
								if (count > 0 && toCheckVos.size() > count) {
									// 构造返回的同事圈列表
									momentLineVos = toCheckVos.subList(0, count);
								}

								// 提取同事圈ServerId列表
								Set<Long> subjectSids = new HashSet<Long>();
								for (MomentLineVo lineVo : momentLineVos) {
									subjectSids.add(lineVo.serverId);
								}

								// 合并评论信息
								List<ReplyLineVo> replyVos = new ArrayList<ReplyLineVo>();
								// Comments and likes the caller already holds are passed to
								// mergeReplies along with the page's serverIds. attachReplies then
								// places the merged replies only on the trimmed page.
								if (CollectionUtils.isNotEmpty(waitAddVos)) {
									for (MomentLineVo vo : waitAddVos) {
										if (vo.comments != null) {
											replyVos.addAll(vo.comments);
										}
										if (vo.likes != null) {
											replyVos.addAll(vo.likes);
										}
									}
								}
								// 查询同事圈对应的评论列表
								ResultCallback.CallbackResult<ReplyLineVo> replyResult = ReplyService
										.mergeReplies(Reply.ReplyType.MOMENT, subjectSids, replyVos);
								MomentLineVo.MomentLineBuilder.attachReplies(momentLineVos, replyResult.list);

								List<MomentLineVo> retVos = new ArrayList<MomentLineVo>();
								// "全部领域"的第一页：缓存并加入未发送成功列表
								if (!CollectionUtils.isNotEmpty(userIds) && !CollectionUtils.isNotEmpty(tagIds)
										&& fromSid <= 0) {
									// The unfiltered first page is cached as the trimmed,
									// reply-attached list, which is the same form
									// getMomentLineLocal stores. A later local call can then serve
									// it without a query.
									cache.put(24582, momentLineVos);

									// 加入发送失败及发送中VO
									try {
										// Unsent moments come from the database here, because the
										// caller's own unsent items were filtered out above. A
										// failed query only leaves them out of the result.
										List<MomentLineVo> unsuccessVos = MomentLineVo.MomentLineBuilder
												.buildList(MomentDaoImpl.dao.queryUnSuccess(), null);
										AppLogger.info("[getMomentLineNetSync]unsuccessVos="
												+ unsuccessVos);
										retVos.addAll(unsuccessVos);
									} catch (SQLException e) {
										AppLogger.error(
												"[getMomentLineNetSync]MomentDaoImpl.dao.queryUnSuccess异常",
												e);
									}
								}
								// 加入新拉取下来的同事圈
								retVos.addAll(momentLineVos);

								finalResult.list = retVos;
							}
						}
					});

			// 统计请求耗时
			TimeTracker.getInstance().logLap("test", "[getMomentLineNetSync]接口消耗时间");
		} catch (IOException e) { // 网络异常
			// A failure to send the list request gives a network-error result; any other exception
			// gives the general exception result.
			AppLogger.error("[getMomentLineNetSync]MomentProtobufNet.list异常", e);
			result = CallbackUtils.netExceptionResult();
		} catch (Exception e) {
			AppLogger.error("[getMomentLineNetSync]未知异常", e);
			result = CallbackUtils.exceptionResult();
		}

		return result;
	}

	/**
	 * 获取指定同事圈数据(同步)，本地没有时从网络获取
	 * 
	 * @param subjectSid
	 *            同事圈的serverId
	 * @return 错误码:CallbackResult.errorCode<br>
	 *         同事圈数据：CallbackResult.data
	 */
	public static ResultCallback.CallbackResult<MomentLineVo> getMoment(long subjectSid) {
		CallbackResult<MomentLineVo> result = getMomentLocal(subjectSid);
		// The network is tried when the local lookup errs or yields null data, and the network
		// result is then returned as it is.
		if (result.isError || result.data == null) {
			// 本地获取失败，则进行网络获取
			result = getMomentNet(subjectSid);
		}
		return result;
	}

	/**
	 * 获取指定同事圈数据 - 本地(同步)
	 * 
	 * @param subjectSid
	 *            同事圈的serverId
	 * @return 错误码:CallbackResult.errorCode<br>
	 *         同事圈数据：CallbackResult.data
	 */
	public static ResultCallback.CallbackResult<MomentLineVo> getMomentLocal(final long subjectSid) {
		AppLogger.info("[getMomentLocalSync]调用接口, serverId=" + subjectSid);
		CallbackResult<MomentLineVo> result;
		// Non-positive serverIds are rejected before any database access.
		if (subjectSid <= 0) {
			result = CallbackUtils.invalidResult();
		} else {
			try {
				// The stored moment and its replies are queried separately and joined by the
				// builder. The moment is null when no row matches.
				Moment moment = MomentDaoImpl.dao.queryByServerId(subjectSid);
				List<ReplyLineVo> replyVos = ReplyService.queryRepliesBySid(
						Reply.ReplyType.MOMENT, subjectSid);
				result = new ResultCallback.CallbackResult<MomentLineVo>();
				result.data = MomentLineVo.MomentLineBuilder.build(moment, replyVos);
			} catch (SQLException e) {
				AppLogger.error("[getMomentLocalSync]MomentDaoImpl.dao.queryByServerId异常", e);
				result = CallbackUtils.sqlExceptionResult();
			}
		}

		return result;
	}

	/**
	 * 获取指定同事圈数据 - 本地(同步)
	 * 
	 * @param subjectSids
	 *            同事圈的serverId列表
	 * @return 错误码:CallbackResult.errorCode<br>
	 *         同事圈数据：CallbackResult.list
	 */
	public static ResultCallback.CallbackResult<MomentLineVo> getMomentsLocal(Set<Long> subjectSids) {
		AppLogger.info("[getMomentsLocalSync]调用接口, subjectSids=" + subjectSids);
		CallbackResult<MomentLineVo> result = null;
		try {
			// The same id set drives both the moment query and the reply query, and a SQLException
			// from either gives the SQL error result.
			List<Moment> moments = MomentDaoImpl.dao.queryByServerIds(subjectSids);

			result = new ResultCallback.CallbackResult<MomentLineVo>();
			result.list = MomentLineVo.MomentLineBuilder.buildList(moments,
					ReplyService.queryReplies(Reply.ReplyType.MOMENT, subjectSids));
		} catch (SQLException e) {
			result = CallbackUtils.sqlExceptionResult();
		}

		return result;
	}

	/**
	 * 获取指定同事圈数据 - 网络(同步)
	 * 
	 * @param subjectSid
	 *            同事圈的serverId
	 * @return 错误码:CallbackResult.errorCode<br>
	 *         同事圈数据：CallbackResult.data
	 */
	public static ResultCallback.CallbackResult<MomentLineVo> getMomentNet(final long subjectSid) {
		AppLogger.info("[getMomentNetSync]调用接口, serverId=" + subjectSid);
		CallbackResult<MomentLineVo> result;
		if (subjectSid <= 0) {
			result = CallbackUtils.invalidResult();
		} else {
			try {
				// The result is created first so the callback can fill it through finalResult.
				result = new ResultCallback.CallbackResult<MomentLineVo>();
				final ResultCallback.CallbackResult<MomentLineVo> finalResult = result;
				MomentProtobufNet.get(subjectSid, new ResultCallback() {

					@SuppressWarnings("unchecked")
					@Override
					public <T> void onResult(CallbackResult<T> netResult) {
						if (netResult.isError) { // 失败回调
							// 被删除了
							if (netResult.errorCode == ErrorCodes.MOMENT_DELETED) {
								try {
									// An error saying the moment was deleted also removes the
									// local copy by serverId, and the error is still reported
									// afterwards.
									MomentDaoImpl.dao.deleteByServerId(true, subjectSid);
								} catch (SQLException e) {
									AppLogger.error("[getMomentNetSync]MomentDaoImpl.dao.deleteByServerId异常",
													e);
								}
							}
							finalResult.isError = true;
							finalResult.errorCode = netResult.errorCode;
						} else { // 成功回调
							Moment moment = (Moment) netResult.data;

							// createdBy is parsed as a numeric user id, and only a positive id is
							// synced as a contact.
							if (!TextUtils.isEmpty(moment.createdBy)) {
								// 缓存联系人数据
								long uid = Long.valueOf(moment.createdBy);
								if (uid > 0) {
									Set<Long> contactUids = new HashSet<Long>();
									contactUids.add(uid);
									ContactService.syncContacts(contactUids);
								}
							}

							// 替换本地对应数据
							try {
								// The second argument here is serverId, whereas the posting paths
								// pass the local id.
								MomentDaoImpl.dao.insertOrUpdate(moment, moment.serverId);
							} catch (SQLException e) {
								AppLogger.error("[getMomentNetSync]MomentDaoImpl.dao.insertOrUpdate异常",
												e);
							}

							// 获取对应评论列表
							Set<Long> subjectSids = new HashSet<Long>();
							subjectSids.add(moment.serverId);
							// Replies for this moment come from queryNetReplies rather than from
							// the local reply store.
							ResultCallback.CallbackResult<ReplyLineVo> replyResult = ReplyService
									.queryNetReplies(Reply.ReplyType.MOMENT, subjectSids);
							finalResult.data = MomentLineVo.MomentLineBuilder.build(
									moment, replyResult.list);
						}
					}
				});

			} catch (IOException e) { // 网络异常
				AppLogger.error("[getMomentNetSync]MomentProtobufNet.get异常", e);
				result = CallbackUtils.netExceptionResult();
			}
		}

		return result;
	}

	/**
	 * 获取同事圈分组 - 正常分组 - 异步
	 * 
	 * @param localOnly
	 *            为false且本地已有分组时直接返回本地分组，否则进行网络同步
	 * @param callback
	 *            回调信息<br>
	 *            - CallbackResult.errorCode 错误码<br>
	 *            - CallbackResult.list List<MomentCategory>
	 */
	public static void getNormalCategory(final boolean localOnly, final LoadCallback callback) {
		AppLogger.info("[getNormalCategory]调用接口");

		new BackgroundTask() {
			@Override
			public void doWork() {
				if (!localOnly && categorySync.isEnabled()) { // 本地已有分组
					List<MomentCategory> list = getNormalCategoryLocal();
					CallbackUtils.successCallback(callback, list);
				} else { // 通知前端，启动网络请求
					// onStart lets a LoadCallback react before the sync runs. It is not called on
					// the stored-list path.
					if (callback != null) {
						callback.onStart();
					}
					syncNormalCategory(callback);
				}
			}
		}.start();
	}

	/**
	 * 同步同事圈分组 - 正常分组
	 * 
	 * @param callback
	 *            回调信息<br>
	 *            - CallbackResult.errorCode 错误码<br>
	 *            - CallbackResult.list List<MomentCategory> 同步后的本地分组信息
	 */
	public static void syncNormalCategory(final ResultCallback callback) {
		AppLogger.info("[syncNormalCategory]接口调用");
		// On success, the callback receives the model's stored list rather than the raw server
		// response. With a null callback the outcome is only handled by the model.
		categorySync.sync(new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					if (callback != null) {
						CallbackUtils.errorCallback(callback, result.errorCode);
					}
				} else {
					if (callback != null) {
						List<MomentCategory> mcs = getNormalCategoryLocal();
						CallbackUtils.successCallback(callback, mcs);
					}
				}
			}
		});
	}

	/**
	 * 同事圈分组 - 活动分组 - 网络(异步)
	 * 
	 * @param callback
	 *            回调信息<br>
	 *            - CallbackResult.errorCode 错误码<br>
	 *            - CallbackResult.list 所有活动分组信息
	 */
	public static void getActivityCategory(final ResultCallback callback) {
		AppLogger.info("[getActivityCategory]调用接口");

		new BackgroundTask() {

			@Override
			public void doWork() {
				try {
					MomentProtobufNet.getActivityCategory(new ResultCallback() {

						@SuppressWarnings({ "unchecked", "rawtypes" })
						@Override
						public <T> void onResult(CallbackResult<T> result) {
							if (result.isError) { // 网络错误
								CallbackUtils.errorCallback(callback, result.errorCode);
							} else {
								// A null payload or a missing activity list is reported as success
								// with an empty list, not as an error.
								CategoryResult data = (CategoryResult) result.data;

								// 无数据
								List ret = new ArrayList();

								// 返回数据
								if (data != null && data.activityCategories != null) {
									ret = data.activityCategories;
								}

								CallbackUtils.successCallback(callback, ret);
							}
						}
					});
				} catch (IOException e) {
					AppLogger.error("[getActivityCategory]" + "MomentProtobufNet.getActivityCategory异常",
									e);
					CallbackUtils.netExceptionErrorCallback(callback);
				}
			}
		}.start();
	}

	/**
	 * 是否有拉黑 - 同步接口. 只读
	 * 
	 * @return <code>true</code>被拉黑，<code>false</code>没被拉黑
	 */
	public static boolean isBlack() {
		AppLogger.info("[isBlack]接口调用");

		// Reads only the stored flag, without any network call. A flag that was never stored
		// (null) counts as not blocked.
		Boolean isBlack = blackCheckSync.getOriginal();
		return (isBlack == null) ? false : isBlack;
	}

	/**
	 * 同步是否被拉黑 - 异步
	 * 
	 * @param callback
	 *            回调信息<br>
	 *            - 错误码 CallbackResult.errorCode
	 */
	public static void syncIsBlack(final ResultCallback callback) {
		AppLogger.info("[syncIsBlack]接口调用");
		// The callback is handed straight to the model, which delivers its result directly.
		blackCheckSync.sync(callback);
	}

	/**
	 * 设置公司同事圈分组信息
	 * 
	 * @param category
	 * @param callback
	 *            回调信息<br>
	 *            - 无返回内容
	 */
	public static void setCategory(final List<MomentCategory> category,
			final ResultCallback callback) {
		AppLogger.info("[setCategory]调用接口，categories=" + category);

		new BackgroundTask() {

			@Override
			public void doWork() {
				PersonalConfigure pc = PersonalConfigureService.get(
						ConfigureModule.MOMENT_CATEGORIES, null);
				// The version of the stored category record is sent with the new list, or -1 when
				// no record exists. For example, a stored record at version 4 sends 4.
				int version = (pc != null) ? pc.version : -1;
				try {
					// CategoryCallback passes the server's reply to categorySync.handleResult.
					MomentProtobufNet
							.setCategory(category, version,
									new CategoryCallback(callback));
				} catch (IOException e) {
					AppLogger.error("[setCategory]MomentProtobufNet.setCategory异常", e);
					CallbackUtils.netExceptionErrorCallback(callback);
				}
			}
		}.start();
	}

	/**
	 * 删除同事圈 - 网络 - 异步
	 * 
	 * @param serverId
	 *            同事圈的serverId
	 * @param skipPrivilegeCheck
	 *            是否忽略本地权限检测
	 * @param callback
	 *            回调信息<br>
	 *            - 错误码:CallbackResult.errorCode<br>
	 *            - 已删除的同事圈sid：CallbackResult.data
	 */
	public static void deleteMomentNet(final long serverId, final boolean skipPrivilegeCheck,
			final ResultCallback callback) {
		AppLogger.info("[deleteMomentNet]调用接口，serverId=" + serverId);
		// Returns error code 9 when no network is reported, before the id check and before any
		// thread starts.
		if (!NetChangeReciver.isNetworkAvailable()) {
			CallbackUtils.errorCallback(callback, 9);
			return;
		}
		if (serverId <= 0) {
			CallbackUtils.invalidResponseCallback(callback);
			return;
		}

		// 网络通讯，开子线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				// skipPrivilegeCheck only bypasses the local PRVLG_MNG_MONMENT check; the delete
				// request is built and submitted either way.
				if (!skipPrivilegeCheck) {
					// 检查权限
					if (!PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_MONMENT)) {
						CallbackUtils.errorCallback(callback, ErrorCodes.NO_PRIVILEGE);
						return;
					}
				}

				// The cache and the local row are cleared before the server is contacted, so the
				// moment disappears locally at once. Success is reported even when the local
				// delete throws.
				cache.clear();
				try {
					// 删除本地数据库
					MomentDaoImpl.dao.deleteByServerId(true, serverId);
				} catch (SQLException e) {
					AppLogger.error("[deleteMomentNet]MomentDaoImpl.dao.deleteByServerId异常", e);
				}
				CallbackUtils.successCallback(callback, serverId);

				// 提交删除请求
				MomentFailedRequest request = new MomentFailedRequest(
						ActionCodes.MOMENT_DELETE,
						FailedRequest.OperateDetailType.DELETE,
						Long.valueOf(serverId));
				// The delete is submitted as a MomentFailedRequest after success has already been
				// reported, so the caller does not receive the server's answer through this
				// callback.
				request.submit();
			}
		}).start();
	}

	/**
	 * 删除同事圈 - 本地 - 异步
	 * 
	 * @param localId
	 *            同事圈的对应本地id
	 * @param callback
	 *            回调结果<br>
	 *            - 请求结果码信息
	 */
	public static void deleteMomentLocal(final int localId, final ResultCallback callback) {
		// A non-positive id is reported as success with no data, not as invalid as in resend.
		if (localId <= 0) {
			CallbackUtils.successNoDataCallback(callback);
			return;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// 删除本地数据库
					MomentDaoImpl.dao.deleteById(localId);
					CallbackUtils.successNoDataCallback(callback);
				} catch (SQLException e) {
					AppLogger.error("[deleteMomentLocale]MomentDaoImpl.dao.deleteById异常", e);
					CallbackUtils.sqlExceptionErrorCallback(callback);
				}
			}
		}).start();
	}

	/**
	 * 获取黑名单列表. 异步接口
	 * 
	 * @param callback
	 *            回调信息<br>
	 *            - CallbackResult.errorCode 错误码<br>
	 *            - CallbackResult.list List<Contact> 黑名单列表<br>
	 *            为自己创建的黑名单列表
	 */
	public static void getBlackList(final ResultCallback callback) {
		AppLogger.info("[getBlackList]调用接口");

		new BackgroundTask() {

			@SuppressWarnings("unchecked")
			@Override
			public void doWork() {
				try {
					MomentProtobufNet.getBlack(-1L, new ResultCallback() {

						@Override
						public <T> void onResult(CallbackResult<T> result) {
							if (result.isError) {
								CallbackUtils.errorCallback(callback, result.errorCode);
							} else {
								List<Contact> contacts = new ArrayList<Contact>();
								List<Long> fromSids = (List<Long>) result.list;
								// Two sets are built from the same ids, one for syncContacts and
								// one for getContacts, so neither call shares its set with the
								// other.
								if (fromSids != null && CollectionUtils.isNotEmpty(fromSids)) {
									Set<Long> syncSids = new HashSet<Long>(fromSids);
									Set<Long> detailSids = new HashSet<Long>(fromSids);

									// 缓存contact的同步部分
									ContactService.syncContacts(syncSids);

									// 获得黑名单联系人详细信息
									List<Contact> blackContacts = ContactService.getContacts(detailSids);

									// 构造联系人结果
									for (Long fromSid : fromSids) {
										for (Contact contact : blackContacts) {
											if (fromSid != null && contact != null
													&& fromSid.longValue() == contact.serverId) {
												contacts.add(contact);
											}
										}
									}
								}
								CallbackUtils.successCallback(callback, contacts);
							}
						}
					});
				} catch (IOException e) {
					AppLogger.error("[getBlackList]MomentProtobufNet.getBlack异常", e);
					CallbackUtils.netExceptionErrorCallback(callback);
				}
			}
		}.start();
	}

	/**
	 * 拉黑. 异步接口
	 * 
	 * @param blackList
	 *            拉黑列表
	 * @param callback
	 *            回调信息<br>
	 *            - 网络结果原样传回<br>
	 *            成功后根据列表中是否包含自己更新拉黑标记
	 */
	public static void changeBlack(final List<Long> blackList, final ResultCallback callback) {
		AppLogger.info("[changeBlack]调用接口, blackList=" + blackList);

		new BackgroundTask() {

			@Override
			public void doWork() {
				try {
					MomentProtobufNet.changeBlack(blackList, new ResultCallback() {

						@Override
						public <T> void onResult(CallbackResult<T> result) {
							// Only a successful change updates the stored flag; error results
							// leave it unchanged and are passed through just like successes.
							if (!result.isError) { // 成功
								// 是否设置了拉黑自己
								boolean isBlack = false;
								// The flag is stored as true only if the current user's own id is
								// in the submitted list. A successful change with a list that
								// lacks that id, or a null list, stores false.
								if (blackList != null) {
									for (Long uid : blackList) {
										if (uid.longValue() == MoaApplication.getInstance().getCurrentUserId()) {
											isBlack = true;
											break;
										}
									}
								}
								// 更新拉黑标记
								blackCheckSync.saveOriginal(isBlack, -1);
							}

							// 直接透传
							callback.onResult(result);
						}
					});
				} catch (IOException e) {
					AppLogger.error("[changeBlack]MomentProtobufNet.changeBlack异常", e);
					CallbackUtils.netExceptionErrorCallback(callback);
				}
			}
		}.start();
	}

	/**
	 * 检测是否有未浏览同事圈。从Sp中获得
	 * 
	 * @return <code>true</code>有，<code>false</code>没有
	 */
	public static boolean checkBySp() {
		AppLogger.info("[checkBySp]接口调用");

		// Reads the flag that check writes and that an unfiltered first-page network fetch clears,
		// without any network call.
		return MoaApplication.getInstance().getPreferences().getBoolean("is_show_moment_check_point");
	}

	/**
	 * 检测是否有未浏览同事圈。从服务器获得
	 * 
	 * @param callback
	 *            回调信息<br>
	 *            - CallbackResult.data 是否有未浏览的同事圈<br>
	 *            <code>true</code>有，<code>false</code>没有
	 */
	public static void check(final ResultCallback callback) {
		AppLogger.info("[check]接口调用");

		final RequestThrottle throttle = new RequestThrottle();
		// canRequest is asked with a 60,000 ms window. When it returns false nothing runs and the
		// callback is never called.
		if (throttle.canRequest("request_check_moment_data_syn", 1 * 60 * 1000)) {
			new BackgroundTask() {
				@Override
				public void doWork() {
					try {
						MomentProtobufNet.check(new ResultCallback() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> void onResult(CallbackResult<T> result) {
								if (result.isError) {
									CallbackUtils.errorCallback(callback, result.errorCode);
								} else {
									// 是否存在检查点，true有未浏览的公司同事圈，false没有
									boolean check = (Boolean) result.data;
									ResultCallback.CallbackResult<Boolean> checkResult = new ResultCallback.CallbackResult<Boolean>();
									checkResult.data = check;

									// 写入sp
									MoaApplication.getInstance().getPreferences().saveBoolean("is_show_moment_check_point", checkResult.data);
									callback.onResult(checkResult);

									// The throttle is marked only after a successful answer. Error
									// results and IOExceptions leave it unmarked.
									throttle.markRequested("request_check_moment_data_syn");
								}
							}
						});
					} catch (IOException e) {
						AppLogger.error("[check]MomentProtobufNet.check异常", e);
						CallbackUtils.netExceptionErrorCallback(callback);
					}
				}
			}.start();
		}
	}

	/**
	 * 查询是否没有关闭同事圈功能
	 * 
	 * @return
	 */
	public static boolean isOpenBySp() {
		AppLogger.info("[isOpenBySp]接口调用");
		// The stored flag means closed, so it is negated to answer whether the feature is open.
		return !MoaApplication.getInstance().getPreferences().getBoolean("is_close_moment_function");
	}

	/**
	 * 查询是否没有关闭同事圈功能。从AppCenter获得
	 * 
	 * @return
	 */
	public static boolean isOpen() {
		AppLogger.info("[isOpen]接口调用");
		boolean isOpen = isOpenBySp();
		try {
			// The method starts from the stored flag. Once the app center has synced, its answer
			// wins and is written back as the closed flag that isOpenBySp reads, and a
			// SQLException keeps the stored value.
			if (AppCenterService.isAppCenterSynced()) {
				isOpen = AppCenterService.isMomentFunctionOpen();
				MoaApplication.getInstance().getPreferences().saveBoolean("is_close_moment_function", !isOpen);
			}
		} catch (SQLException ignored) {
		}

		return isOpen;
	}

	/**
	 * 获取同事圈vo. 同步接口
	 * 
	 * @param localId
	 *            本地同事圈id
	 * @return 数据:CallbackResult.data
	 */
	public static ResultCallback.CallbackResult<MomentLineVo> getMomentLineVo(int localId) {
		AppLogger.info("[getMomentLineVo]接口调用，localId=" + localId);
		CallbackResult<MomentLineVo> result;
		if (localId <= 0) {
			result = CallbackUtils.invalidResult();
		} else {
			try {
				// Looks the moment up by local id, so unsent moments are found too; no replies are
				// attached to the result.
				Moment moment = MomentDaoImpl.dao.queryById(localId);
				MomentLineVo vo = null;
				if (moment != null) {
					vo = MomentLineVo.MomentLineBuilder.build(moment, null);
				}
				result = new ResultCallback.CallbackResult<MomentLineVo>();
				result.data = vo;
			} catch (SQLException e) {
				e.printStackTrace();
				result = CallbackUtils.sqlExceptionResult();
			}
		}

		return result;
	}

	/**
	 * 清除缓存
	 */
	public static void clearCache() {
		cache.clear();
	}

	/**
	 * 获取同事圈正常分组 - 本地
	 * 
	 * @return 列表
	 */
	private static List<MomentCategory> getNormalCategoryLocal() {
		AppLogger.info("[getNormalCategoryLocalSync]调用接口");
		// Returns the list held by categorySync, the model that syncNormalCategory and
		// CategoryCallback update.
		return categorySync.getList();
	}

	/**
	 * 缓存联系人，避免之后查询时Contact不全
	 * 
	 * @param mList
	 */
	private static void cacheContacts(List<Moment> mList) {
		Set<Long> uids = new HashSet<Long>();
		// Creator ids are parsed from createdBy, and empty values are skipped. A null or empty
		// list still calls syncContacts, with an empty set.
		if (CollectionUtils.isNotEmpty(mList)) {
			for (Moment m : mList) {
				if (!TextUtils.isEmpty(m.createdBy)) {
					uids.add(Long.valueOf(m.createdBy));
				}
			}
		}
		ContactService.syncContacts(uids);
	}

	/**
	 * 过滤已删除的同事圈(同时删除本地数据库中的同事圈)
	 * 
	 * @param vos
	 *            需要校验的vo列表
	 * @param serverIds
	 *            已删除的同事圈id
	 */
	private static void removeMoments(List<MomentLineVo> vos, final List<Long> serverIds) {
		if (CollectionUtils.isNotEmpty(serverIds)) {
			// 从列表中删除已删除的同事圈
			if (CollectionUtils.isNotEmpty(vos)) {
				for (Long sid : serverIds) {
					// For each deleted id, every matching item is removed. The index steps back
					// after a removal so the element shifted into slot i is also checked; for
					// example, ids [5, 4, 5] with deleted [5] leave [4]. The database delete below
					// runs on another thread even when vos is empty.
					for (int i = 0; i < vos.size(); ++i) {
						if (vos.get(i).serverId == sid.longValue()) {
							vos.remove(i);
							--i;
						}
					}
				}
			}

			// 从本地数据库删除已删除的同事圈（子线程）
			runAsync(new Runnable() {

				@Override
				public void run() {
					try {
						MomentDaoImpl.dao.deleteByServerIds(serverIds);
					} catch (SQLException e) {
					}
				}
			}, null);
		}
	}

	/**
	 * 去除重复同事圈
	 * 
	 * @param lineVos
	 *            列表1
	 * @param otherVos
	 *            列表2，内部列表数据将优先于列表1，即列表1包含的于列表2中相同的数据将被从列表1中删除
	 */
	private static void removeDuplicates(List<MomentLineVo> lineVos, List<MomentLineVo> otherVos) {
		if (lineVos == null || otherVos == null)
			return;

		// 去重
		for (int i = 0; i < lineVos.size(); ++i) {
			// Uses the same step-back pattern as removeMoments, with a break after the first match
			// because one match decides the removal. otherVos is not changed. For example, lineVos
			// [3, 2] with otherVos [3] leaves [2].
			for (MomentLineVo otherVo : otherVos) {
				if (lineVos.get(i).serverId == otherVo.serverId) {
					// 从列表1中删除
					lineVos.remove(i);
					--i;
					break;
				}
			}
		}
	}

	/**
	 * 包含Id和version的列表形式
	 * 
	 * @param reFreshVos
	 *            需要提取id和version列表的moment列表
	 * @return
	 */
	private static ArrayList<KeyValueVo> toIdTypeList(List<MomentLineVo> reFreshVos) {
		ArrayList<KeyValueVo> ret = null;
		// A null or empty input returns null rather than an empty list, and fetchMomentLines
		// passes that straight to the list request. Each item becomes key = serverId and value =
		// version.
		if (CollectionUtils.isNotEmpty(reFreshVos)) {
			ret = new ArrayList<KeyValueVo>();
			for (MomentLineVo vo : reFreshVos) {
				KeyValueVo mIdType = new KeyValueVo();
				mIdType.key = vo.serverId;
				mIdType.value = vo.version;
				ret.add(mIdType);
			}
		}
		return ret;
	}

	// ////////////////////////// 以下是回调类 ////////////////////////////////

	/**
	 * 设置分组的回调：将服务器返回的分组信息交给分组同步模型处理
	 */
	static public class CategoryCallback extends CallbackWrapper {

		public CategoryCallback(ResultCallback callback) {
			super(callback);
		}

		/**
		 * Feeds the set-category reply into categorySync.handleResult, the same model that
		 * getNormalCategory and syncNormalCategory read from.
		 */
		@Override
		public <T> void onHandle(CallbackResult<T> result) {
			// 缓存数据
			MomentService.categorySync.handleResult(result);
		}
	}
}
