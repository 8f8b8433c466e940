/*
 * Creates, modifies, deletes, quits and fetches schedules through ScheduleProtoClient requests,
 * and reads them from the local ScheduleDaoImpl store. Each request gets a response callback
 * object that carries the caller's ResultCallback. Many public methods wrap their work in a
 * Runnable that runAsync runs either on a BackgroundTask or on the calling thread. Local lists
 * pass through splitExpiredSchedules, which picks a repeat helper by the schedule's repeat type to
 * recompute its next occurrence against server-adjusted time, then moves schedules left invalid
 * into the invalid list. Static helpers gather member contact and group ids from schedules and
 * load the matching Contact and Group records.
 */
package com.garsadex.pocket.schedule.service;

import com.garsadex.pocket.MoaApplication;
import android.util.Log;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdCreateReq;
import com.garsadex.pocket.protobuf.PB_SdGetListReq;
import com.garsadex.pocket.protobuf.PB_SdGetReq;
import com.garsadex.pocket.protobuf.PB_SdInfo;
import com.garsadex.pocket.protobuf.PB_SdQuitReq;
import com.garsadex.pocket.protobuf.PB_SdRelateCntReq;
import com.garsadex.pocket.protobuf.PB_SdRelateSynReq;
import com.garsadex.pocket.protobuf.PB_SdVsInfo;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.schedule.callback.ScheduleCreateCallback;
import com.garsadex.pocket.schedule.callback.ScheduleCreateDefaultCallback;
import com.garsadex.pocket.schedule.callback.ScheduleDeleteCallback;
import com.garsadex.pocket.schedule.callback.ScheduleGetCallback;
import com.garsadex.pocket.schedule.callback.ScheduleGetListCallback;
import com.garsadex.pocket.schedule.callback.ScheduleGetSpecifiedsCallback;
import com.garsadex.pocket.schedule.callback.ScheduleModifyCallback;
import com.garsadex.pocket.schedule.callback.ScheduleUpdateCallback;
import com.garsadex.pocket.schedule.callback.ScheduleQuitCallback;
import com.garsadex.pocket.schedule.callback.ScheduleVoUnwrapCallback;
import com.garsadex.pocket.schedule.dao.ScheduleBaseDao;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.pojo.ScheduleIdVo;
import com.garsadex.pocket.schedule.proto.ScheduleProtoClient;
import com.garsadex.pocket.schedule.proto.ScheduleTransform;
import com.garsadex.pocket.schedule.vo.ScheduleListResult;
import com.garsadex.pocket.schedule.vo.ScheduleVo;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.BackgroundTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Holds no fields; every call builds its own ScheduleProtoClient and response callback, so calls
 * share nothing through this object.
 */
public class ScheduleService {

	/**
	 * Deletes every locally stored schedule row. A SQLException is logged and swallowed, so the
	 * caller gets no signal that the clear did not happen.
	 */
	public void clearCache() {
		try {
			ScheduleDaoImpl.INSTANCE.deleteAll();
		} catch (SQLException e) {
			AppLogger.error("[clearCache]ScheduleDaoImpl.dao.deleteAll异常", e);
		}
	}

	/**
	 * 创建日程
	 * @param schedule
	 * @param callback
	 * @param background
	 *            是否在后台线程执行，true表示是，false表示否
	 */
	public void createSchedule(final Schedule schedule, final ResultCallback callback, boolean background) {
		// Converts the Schedule, normalizes the protobuf copy, then sends a create request whose
		// response handler holds both the caller's callback and the source Schedule.
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
					PB_SdInfo pbSdInfo = ScheduleTransform.toSdInfo(schedule);
					// normalizeSdInfo rewrites the begin, end and repeat-end fields in place, so
					// it must run after conversion and before the request is built.
					normalizeSdInfo(pbSdInfo);
					ScheduleProtoClient client = new ScheduleProtoClient();
					ScheduleCreateCallback createCallback = new ScheduleCreateCallback();
					createCallback.nextCallback = callback;
					createCallback.schedule = schedule;
					PB_SdCreateReq req = new PB_SdCreateReq();
					req.sd_info = pbSdInfo;
					client.create(req, createCallback);
				}
		};

		// Same branching as runAsync. When background is false, the conversion and the network
		// call are issued on the caller's thread.
		if (background) {
			new BackgroundTask() {

				@Override
				public void doWork() {
					runnable.run();
				}
			}.start(callback);
		} else {
			runnable.run();
		}
	}
	
	/**
	 * Differs from createSchedule in two ways: it skips normalizeSdInfo, so begin and end times go
	 * out as converted, and its response goes to a ScheduleCreateDefaultCallback.
	 */
	public void createScheduleByCurrentUser(final Schedule schedule, final ResultCallback callback, boolean background){
		final Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
					PB_SdInfo pbSdInfo = ScheduleTransform.toSdInfo(schedule);
					
					ScheduleProtoClient client = new ScheduleProtoClient();
					ScheduleCreateDefaultCallback createCallback = new ScheduleCreateDefaultCallback();
					// Sets the creator on the Schedule to the current user's id as a decimal
					// string. This happens after toSdInfo has already run at the top of run().
					schedule.createdBy = MoaApplication.getInstance().getCurrentUserId() + "";
					createCallback.nextCallback = callback;
					createCallback.schedule = schedule;
					PB_SdCreateReq req = new PB_SdCreateReq();
					req.sd_info = pbSdInfo;
					client.create(req, createCallback);
			}
		};
		
		if (background) {
			new BackgroundTask() {
				
				@Override
				public void doWork() {
					runnable.run();
				}
			}.start(callback);
		} else {
			runnable.run();
		}
	}
	
	
	/**
	 * Derives the time window from awoke_time: begin equals awoke_time and end is exactly one day
	 * later. For example, awoke_time 1,000 gives begin 1,000 and end 86,401,000. For repeat_type 1
	 * the repeat end is pinned to that end time. The checks that follow only log; they never stop
	 * the request from being sent.
	 */
	private void normalizeSdInfo(PB_SdInfo pbSdInfo) {
		pbSdInfo.begin_time = pbSdInfo.awoke_time;
		pbSdInfo.end_time = pbSdInfo.awoke_time + 86400000L;
		if (pbSdInfo.repeat_type == 1) {
			pbSdInfo.repeat_end_time = pbSdInfo.end_time;
		}

		// Empty contents, empty awoke_pids, or a non-positive relate id or module is reported to
		// AppLogger, and the caller continues regardless.
		if (pbSdInfo.contents == null || pbSdInfo.contents.isEmpty()) {
			AppLogger.error("ScheduleService", "error : pbSdInfo.contents.isEmpty() 非法");
		}
		if (pbSdInfo.awoke_pids == null || pbSdInfo.awoke_pids.isEmpty()) {
			AppLogger.error("ScheduleService", "error : pbSdInfo.awoke_pids.isEmpty() 非法");
		}
		if (pbSdInfo.relate_id <= 0) {
			AppLogger.error("ScheduleService", "error : relate_id <= 0 非法");
		}
		if (pbSdInfo.relate_module <= 0) {
			AppLogger.error("ScheduleService", "error : pbSdInfo.relate_module <= 0 非法");
		}
	}

	/**
	 * Normalizes the converted info like createSchedule, but sends it through client.modify with a
	 * ScheduleModifyCallback, and always runs in the background.
	 */
	public void createScheduleWithProgress(final Schedule schedule, final ResultCallback callback) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				PB_SdInfo pbSdInfo = ScheduleTransform.toSdInfo(schedule);
				normalizeSdInfo(pbSdInfo);
				ScheduleProtoClient client = new ScheduleProtoClient();
				ScheduleModifyCallback modifyCallback = new ScheduleModifyCallback();
				modifyCallback.nextCallback = callback;
				modifyCallback.schedule = schedule;
				client.modify(pbSdInfo, modifyCallback);
			}
		};
		runAsync(runnable, callback, true);
	}

	/**
	 * 更新日程
	 * 
	 * @param schedule
	 * @param callback
	 * @param background
	 *            是否在后台线程执行，true表示是，false表示否
	 */
	public void updateSchedule(final Schedule schedule, final ResultCallback callback, boolean background) {

		// Sends the converted schedule unnormalized as a modify request. The
		// ScheduleUpdateCallback receives the caller's callback, the schedule and its serverId.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				PB_SdInfo pbSdInfo = ScheduleTransform.toSdInfo(schedule);
				ScheduleProtoClient client = new ScheduleProtoClient();
				ScheduleUpdateCallback modifyCallback = new ScheduleUpdateCallback();
				modifyCallback.callback = callback;
				modifyCallback.scheduleId = schedule.serverId;
				modifyCallback.schedule = schedule;
				client.modify(pbSdInfo, modifyCallback);
			}
		};
		runAsync(runnable, callback, background);
	}

	/**
	 * Sends a delete request for the given server ids, always in the background. The same id list
	 * is handed to the ScheduleDeleteCallback.
	 */
	public void syncSchedules(final List<Long> ids, final ResultCallback callback) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				ScheduleProtoClient client = new ScheduleProtoClient();
				ScheduleDeleteCallback deleteCallback = new ScheduleDeleteCallback();
				deleteCallback.ids = ids;
				deleteCallback.nextCallback = callback;
				client.delete(ids, deleteCallback);
			}
		};

		runAsync(runnable, callback, true);
	}

	// invalid_last_schedule_time == 0表示获取初始列表数据
	public void syncRelatedSchedules(final PB_SdRelateSynReq req, final Iterable<Long> ids,
			final int count, final ResultCallback callback) {
		// Runs entirely on the calling thread, with no runAsync, so both the local queries and the
		// request are issued synchronously here. The request object is filled in place before it
		// is sent.
		long invalidLastSchTime = req.invalid_last_schedule_time;
		long relateId = req.id;
		int module = req.module;
		// For the first page, invalid_last_sid is reset to 0, and the request carries sid and
		// version pairs for every local valid schedule plus the first count invalid ones.
		if (invalidLastSchTime == 0) {
			req.invalid_last_sid = 0L;
			List<Schedule> validList = null;
			List<Schedule> invalidList = null;
			try {
				ScheduleBaseDao dao = ScheduleDaoImpl.INSTANCE;
				validList = dao.listValidByRelateServer(relateId, module);
				invalidList = dao.listInvalidByAwokeTime(relateId, module, 0, count);
			} catch (SQLException e) {
				AppLogger.error("ScheduleService", Log.getStackTraceString(e));
			}
			if (validList != null && validList.size() > 0) {
				ArrayList<PB_SdVsInfo> list = new ArrayList<PB_SdVsInfo>();
				// Null rows are skipped, so each entry in the version list maps to a real
				// schedule.
				for (Schedule schedule : validList) {
					if (schedule != null) {
						list.add(toVsInfo(schedule));
					}
				}
				req.valid_vs_infos = list;
			}

			if (invalidList != null && invalidList.size() > 0) {
				ArrayList<PB_SdVsInfo> list = new ArrayList<PB_SdVsInfo>();
				for (Schedule schedule : invalidList) {
					if (schedule != null) {
						list.add(toVsInfo(schedule));
					}
				}
				req.invalid_vs_infos = list;
			}
			req.count = count;
		} else {
			long invalidLastSid = req.invalid_last_sid;
			List<Schedule> invalidList = null;
			try {
				invalidList = ScheduleDaoImpl.INSTANCE.listInvalidByAwokeTime(relateId, module, invalidLastSid, count);
			} catch (SQLException e) {
				AppLogger.error("ScheduleService", Log.getStackTraceString(e));
			}
			if (invalidList != null && invalidList.size() > 0) {
				ArrayList<PB_SdVsInfo> list = new ArrayList<PB_SdVsInfo>();
				for (Schedule schedule : invalidList) {
					if (schedule != null) {
						list.add(toVsInfo(schedule));
					}
				}
				req.invalid_vs_infos = list;
			}
			req.count = count;
		}

		// The response handler keeps the filled request and the ids so it can relate the server's
		// answer to this page.
		ScheduleProtoClient client = new ScheduleProtoClient();
		ScheduleGetCallback getCallback = new ScheduleGetCallback();
		getCallback.relateModule = count;
		getCallback.request = req;
		getCallback.ids = ids;
		getCallback.nextCallback = callback;
		client.syncRelated(req, getCallback);
	}

	/**
	 * 获取日程数量
	 */
	public void getRelateCount(final int module, final long relateId, final ResultCallback callback, boolean background) {

		// Counts schedules for a single relate id in the given module. The caller's callback goes
		// straight to countRelated with no wrapping callback.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				PB_SdRelateCntReq req = new PB_SdRelateCntReq();
				req.ids = new ArrayList<Long>();
				req.ids.add(relateId);
				req.module = module;
				ScheduleProtoClient client = new ScheduleProtoClient();
				client.countRelated(req, callback);
			}
		};

		runAsync(runnable, callback, background);
	}

	/**
	 * 从本地加载日程列表（有效列表和无效列表）
	 * @param module
	 * @param relateId
	 * @param invalidScheduleTime
	 * @param count
	 * @param ids
	 * @param callback
	 */
	public void loadScheduleList(final int module, final long relateId, final long invalidScheduleTime, final int count,
			final List<Long> ids, final ResultCallback callback, boolean background) {

		// Reads only from the local store and never contacts the server. The callback receives a
		// ScheduleListResult holding view objects for both lists.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				List<Schedule> validSchedules = null;
				List<Schedule> invalidSchedules = null;
				// Queries run only when relateId is zero or negative. For a positive relateId both
				// lists stay null, become empty below, and the callback gets two empty lists.
				if(relateId <= 0){
					try {
						validSchedules = ScheduleDaoImpl.INSTANCE.listValidSortedByNextTime(module);
						// The invalid list is paged by invalidScheduleTime and count, and the
						// schedules in ids are excluded.
						invalidSchedules = ScheduleDaoImpl.INSTANCE.listInvalidByScheduleTimeExcluding(module, invalidScheduleTime, count, ids);
					} catch (SQLException e) {
						AppLogger.error("ScheduleService", Log.getStackTraceString(e));
						CallbackUtils.sqlExceptionErrorCallback(callback);
						// On a SQL failure the error callback is the only callback made; onResult
						// is never reached.
						return;
					}

				}
				
				if (validSchedules == null) {
					validSchedules = new ArrayList<Schedule>();
				}
				
				if(invalidSchedules == null){
					invalidSchedules = new ArrayList<Schedule>();
				}
				
				// Recomputes each valid schedule's next occurrence in place. Any schedule that
				// ends up invalid is appended to the end of invalidSchedules, after the paged
				// rows.
				splitExpiredSchedules(validSchedules, invalidSchedules);   //分割过期跟进

				ScheduleListResult listResult = new ScheduleListResult();
				// The member lists are passed as null, so these view objects are built without
				// contact or group data.
				listResult.validSchedules = ScheduleVo.toVoList(validSchedules, null, null);
				listResult.invalidSchedules = ScheduleVo.toVoList(invalidSchedules, null, null);
				
				ResultCallback.CallbackResult<ScheduleListResult> result = new ResultCallback.CallbackResult<ScheduleListResult>();
				result.data = listResult;
				callback.onResult(result);
			}
		};
		runAsync(runnable, callback, background);
		
	}
	
	/**
	 * 分割过期日程
	 */
	private void splitExpiredSchedules(List<Schedule> schedules, List<Schedule> expiredSchedules){
		// Uses device time shifted by ServerClock's offset as "now", so expiry follows the
		// server's clock. Each Schedule is changed in place (valid, nextScheduleTime,
		// lastScheduleTime), and nothing is written back to the store here.
		Calendar now = DateUtils.toCalendar(System.currentTimeMillis() + ServerClock.getTimeOffset());
		int nowYear = now.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH);
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		
		Calendar calendar = DateUtils.getCalendar();
		List<Schedule> needDeleteSchedules = new ArrayList<Schedule>();
		// An explicit Iterator is needed so that iterator.remove() can drop entries while looping
		// without a ConcurrentModificationException.
		for(Iterator<Schedule> iterator = schedules.iterator(); iterator.hasNext();){
			Schedule schedule = iterator.next();
			int repeatType = schedule.repeatType;
			ScheduleRepeat scheduleRepeat = null;
			// Repeat types 1 to 5 select the Single, Daily, Weekly, Monthly or Yearly helper. Any
			// other value leaves the schedule's times unchanged.
			switch (repeatType) {
				case 1:
					scheduleRepeat = new SingleRepeat(schedule, now);
					break;
				
				case 2:
					scheduleRepeat = new DailyRepeat(schedule, now);
					break;
					
				case 3:
					scheduleRepeat = new WeeklyRepeat(schedule, now);
					break;
					
				case 4:
					scheduleRepeat = new MonthlyRepeat(schedule, now);
					break;
					
				case 5:
					scheduleRepeat = new YearlyRepeat(schedule, now);
					break;

				default:
					break;
			}
			
			if(scheduleRepeat != null){
				scheduleRepeat.updateNextSchedule();
			}
			
			// This test runs for every schedule, so one already marked invalid, or one with an
			// unknown repeat type and valid false, is moved as well.
			if(!schedule.valid){
				iterator.remove();
				expiredSchedules.add(schedule);
			}
		}
	}

	/**
	 * Loads one schedule from the local store by server id and returns it as a ScheduleVo with its
	 * contacts and groups resolved. A missing schedule yields null data.
	 */
	public void getScheduleVo(final long serverId, final ResultCallback callback, boolean background) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					Schedule schedule = ScheduleDaoImpl.INSTANCE.findByServerId(serverId);
					ScheduleVo scheduleVo = null;
					if (schedule != null) {
						List<Schedule> validSchedules = new ArrayList<Schedule>();
						List<Schedule> invalidSchedules = new ArrayList<Schedule>();
						// The two lists are thrown away afterwards. The split is run for its side
						// effect, which is updating the schedule's validity and next time so the
						// view object shows current values.
						if (schedule.valid) {
							validSchedules.add(schedule);
							splitExpiredSchedules(validSchedules, invalidSchedules);
						}
						Set<Long> contactIds = new HashSet<Long>();
						Set<Long> groupIds = new HashSet<Long>();
						List<Contact> contacts = new ArrayList<Contact>();
						List<Group> groups = new ArrayList<Group>();
						// Gathers the member and creator ids, then loads the matching contacts and
						// groups synchronously before the view object is built.
						collectMemberIds(schedule, contactIds, groupIds);
						List<Schedule> schedules = new ArrayList<Schedule>();
						schedules.add(schedule);
						loadMembers(contactIds, groupIds, contacts, groups);
						List<ScheduleVo> scheduleVos = ScheduleVo.toVoList(schedules, contacts, groups);
						if (scheduleVos != null & scheduleVos.size() > 0) {
							scheduleVo = scheduleVos.get(0);
						}
					}
					ResultCallback.CallbackResult<ScheduleVo> result = new ResultCallback.CallbackResult<ScheduleVo>();
					result.data = scheduleVo;
					callback.onResult(result);
				} catch (SQLException e) {
					AppLogger.error("ScheduleService", Log.getStackTraceString(e));
					CallbackUtils.sqlExceptionErrorCallback(callback);
				}
			}
		};
		runAsync(runnable, callback, background);
	}

	/**
	 * Returns the raw stored Schedule, or null data when no row has that server id.
	 */
	public void getSchedule(final long serverId, final ResultCallback callback, boolean background) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					Schedule schedule = ScheduleDaoImpl.INSTANCE.findByServerId(serverId);
					ResultCallback.CallbackResult<Schedule> result = new ResultCallback.CallbackResult<Schedule>();
					result.data = schedule;
					callback.onResult(result);
				} catch (SQLException e) {
					AppLogger.error("ScheduleService", Log.getStackTraceString(e));
					CallbackUtils.sqlExceptionErrorCallback(callback);
				}
			}
		};
		runAsync(runnable, callback, background);
	}

	/**
	 * 以本地列表的版本信息向服务器请求日程列表
	 */
	public void refreshScheduleList(final int listType, final long invalidLastSid, final long invalidLastScheduleTime,
			final int count, final List<Long> ids, final ResultCallback callback, boolean background) {

		// Reads the local valid list and one page of invalid schedules, then asks the server for
		// the list using those summaries. Each query's failure is logged on its own, and a failed
		// query contributes null to ScheduleTransform.toSummaries.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				ScheduleBaseDao dao = ScheduleDaoImpl.INSTANCE;
				List<Schedule> validSchedules;
				try {
					validSchedules = dao.listValid(listType);
				} catch (SQLException e) {
					AppLogger.error("ScheduleService", Log.getStackTraceString(e));
					validSchedules = null;
				}
				List<Schedule> invalidSchedules;
				try {
					invalidSchedules = dao.listInvalidByScheduleTime(listType, invalidLastScheduleTime, count);
				} catch (SQLException e) {
					AppLogger.error("ScheduleService", Log.getStackTraceString(e));
					invalidSchedules = null;
				}
				// background is false because this already runs inside the Runnable that runAsync
				// scheduled, so the request is sent on the same thread.
				requestScheduleList(listType, invalidLastSid, invalidLastScheduleTime, count, ids,
						ScheduleTransform.toSummaries(validSchedules), ScheduleTransform.toSummaries(invalidSchedules),
						callback, false);
			}
		};
		runAsync(runnable, callback, background);
	}

	/**
	 * Builds the get-list request from the supplied version summaries and sends it, with
	 * ScheduleGetListCallback handling the answer.
	 */
	public void requestScheduleList(final int listType, final long invalidLastSid, final long invalidLastScheduleTime,
			final int count, final List<Long> ids, final Iterable<ScheduleIdVo> validIdVos,
			final Iterable<ScheduleIdVo> invalidIdVos, final ResultCallback callback, boolean background) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					// buildGetListReq throws IllegalArgumentException for any list type other than
					// 1 or 2. The exception is caught below and turned into error code 21 on the
					// callback.
					PB_SdGetListReq req = buildGetListReq(listType, invalidLastSid, invalidLastScheduleTime, count,
							validIdVos, invalidIdVos);
					// The fourth argument is true when invalidLastScheduleTime is zero or
					// negative; the paging values and count are passed on unchanged.
					ScheduleGetListCallback getListCallback = new ScheduleGetListCallback(listType, ids, callback,
							invalidLastScheduleTime <= 0, invalidLastScheduleTime, count, 1L);
					new ScheduleProtoClient().getList(req, getListCallback);
				} catch (IllegalArgumentException e) {
					CallbackUtils.errorCallback(callback, 21);
				}
			}
		};
		runAsync(runnable, callback, background);
	}

	/**
	 * Sends the locally known versions of the requested schedules so the server can compare them.
	 * If the local read fails, schedules stays null and the summaries are built from serverIds
	 * alone.
	 */
	public void getSchedules(final List<Long> serverIds, final ResultCallback callback, boolean background) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				PB_SdGetReq req = new PB_SdGetReq();
				List<Schedule> schedules = null;
				try {
					schedules = ScheduleDaoImpl.INSTANCE.listByServerIds(serverIds);
				} catch (SQLException e) {
					AppLogger.error("ScheduleService", Log.getStackTraceString(e));
				}
				req.sd_vers = ScheduleTransform.toVsInfoList(ScheduleTransform.toSummaries(schedules, serverIds));
				new ScheduleProtoClient().get(req, new ScheduleGetSpecifiedsCallback(callback, serverIds));
			}
		};
		runAsync(runnable, callback, background);
	}

	/**
	 * Wraps a single id in a list and reuses getSchedules. ScheduleVoUnwrapCallback sits between
	 * that list result and the caller.
	 */
	public void getScheduleFromServer(long serverId, ResultCallback callback, boolean background) {
		List<Long> serverIds = new ArrayList<Long>();
		serverIds.add(serverId);
		getSchedules(serverIds, new ScheduleVoUnwrapCallback(callback), background);
	}

	/**
	 * Sends one quit request for all the given server ids, which are also handed to
	 * ScheduleQuitCallback.
	 */
	public void quitSchedules(final List<Long> serverIds, final ResultCallback callback, boolean background) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				PB_SdQuitReq req = new PB_SdQuitReq();
				req.sids = serverIds;
				new ScheduleProtoClient().quit(req, new ScheduleQuitCallback(callback, serverIds));
			}
		};
		runAsync(runnable, callback, background);
	}

	public void quitSchedule(long serverId, ResultCallback callback, boolean background) {
		List<Long> serverIds = new ArrayList<Long>();
		serverIds.add(serverId);
		quitSchedules(serverIds, callback, background);
	}

	/**
	 * Looks up by local primary key through the generic findById, not by server id. The result is
	 * typed as Object.
	 */
	public void getScheduleById(final long id, final ResultCallback callback, boolean background) {

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					ResultCallback.CallbackResult<Object> result = new ResultCallback.CallbackResult<Object>();
					result.data = ScheduleDaoImpl.INSTANCE.findById(Schedule.class, id);
					callback.onResult(result);
				} catch (SQLException e) {
					AppLogger.error("ScheduleService", Log.getStackTraceString(e));
					CallbackUtils.sqlExceptionErrorCallback(callback);
				}
			}
		};
		runAsync(runnable, callback, background);
	}

	/**
	 * Carries only the server id and version, which is all the sync requests send for each local
	 * schedule.
	 */
	private PB_SdVsInfo toVsInfo(Schedule schedule) {
		PB_SdVsInfo vsInfo = new PB_SdVsInfo();
		vsInfo.sid = schedule.serverId;
		vsInfo.version = schedule.version;
		return vsInfo;
	}

	/**
	 * The list type is checked before any field is set, so an invalid type never yields a
	 * half-filled request.
	 */
	private PB_SdGetListReq buildGetListReq(int listType, long invalidLastSid, long invalidLastScheduleTime, int count,
			Iterable<ScheduleIdVo> validIdVos, Iterable<ScheduleIdVo> invalidIdVos) {
		PB_SdGetListReq req = new PB_SdGetListReq();
		if (listType != 1 && listType != 2) {
			throw new IllegalArgumentException("listType must refer to ListType.SD_LIST_TYPE_CREATE or ListType.SD_LIST_TYPE_DEAL");
		}
		req.list_type = listType;
		req.invalid_last_sid = invalidLastSid;
		req.invalid_last_schedule_time = invalidLastScheduleTime;
		req.count = count;
		req.valid_vs_infos = ScheduleTransform.toVsInfoList(validIdVos);
		req.invalid_vs_infos = ScheduleTransform.toVsInfoList(invalidIdVos);
		return req;
	}

	/**
	 * When background is true the work runs on a BackgroundTask started with the caller's
	 * callback; otherwise it runs before this method returns.
	 */
	private void runAsync(final Runnable runnable, ResultCallback callback, boolean background) {
		if (background) {
			new BackgroundTask() {

				@Override
				public void doWork() {
					runnable.run();
				}
			}.start(callback);
		} else {
			runnable.run();
		}
	}

	/**
	 * Single-schedule form of collectAllMemberIds; a null schedule adds nothing.
	 */
	public static void collectMemberIds(Schedule schedule, Set<Long> contactIds, Set<Long> groupIds) {
		if (schedule != null) {
			List<Schedule> schedules = new ArrayList<Schedule>();
			schedules.add(schedule);
			collectAllMemberIds(schedules, contactIds, groupIds);
		}
	}

	/**
	 * Adds ids into the caller's sets, so duplicates across schedules collapse. Passing null for
	 * either set skips that kind of id.
	 */
	public static void collectAllMemberIds(List<Schedule> schedules, Set<Long> contactIds, Set<Long> groupIds) {
		if (schedules != null) {
			for (Schedule schedule : schedules) {
				if (schedule != null) {
					if (contactIds != null) {
						if (schedule.contactIds != null) {
							contactIds.addAll(schedule.contactIds);
						}
						// The creator id is stored as a string, so it is parsed: for example, "42"
						// adds 42. A value that does not parse is silently ignored.
						if (schedule.createdBy != null) {
							try {
								contactIds.add(Long.parseLong(schedule.createdBy));
							} catch (Exception e) {
								// 创建者无法解析为id时忽略
							}
						}
					}
					if (groupIds != null && schedule.groupIds != null) {
						groupIds.addAll(schedule.groupIds);
					}
				}
			}
		}
	}

	/**
	 * Runs a lookup only when both the target list and a non-empty id set are given. Results are
	 * appended to the caller's lists. A failed group query is logged and leaves groups unchanged.
	 */
	public static void loadMembers(Set<Long> contactIds, Set<Long> groupIds, List<Contact> contacts, List<Group> groups) {
		List<Contact> foundContacts;
		if (contacts != null && contactIds != null && !contactIds.isEmpty()) {
			foundContacts = ContactService.getContacts(contactIds);
		} else {
			foundContacts = null;
		}
		List<Group> foundGroups;
		if (groups != null && groupIds != null && !groupIds.isEmpty()) {
			try {
				foundGroups = GroupManager.dao.queryGroupsByIds(groupIds);
			} catch (SQLException e) {
				AppLogger.error("ScheduleService", Log.getStackTraceString(e));
				foundGroups = null;
			}
		} else {
			foundGroups = null;
		}
		if (contacts != null && foundContacts != null) {
			contacts.addAll(foundContacts);
		}
		if (groups != null && foundGroups != null) {
			groups.addAll(foundGroups);
		}
	}

	/**
	 * Loads contacts first and blocks until they arrive, then loads groups only if the contact
	 * step succeeded. A single RepeatResult holding both is delivered once, unless an error was
	 * already reported.
	 */
	public static void loadContactsAndGroups(Set<Long> contactIds, Set<Long> groupIds, final ResultCallback callback) {
		// A one-element array lets the anonymous callbacks set the flag, since inner classes can
		// only capture effectively final locals.
		final boolean[] failed = {false};
		ResultCallback.CallbackResult<RepeatResult> result = new ResultCallback.CallbackResult<RepeatResult>();
		final RepeatResult members = new RepeatResult();
		if (contactIds != null && contactIds.size() > 0) {
			// The contacts come on a thread of their own; this waits for them.
			final CountDownLatch contactsDone = new CountDownLatch(1);
			ContactService.getContactsByPids(contactIds, new ResultCallback() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> void onResult(ResultCallback.CallbackResult<T> contactResult) {
					if (contactResult.isError) {
						failed[0] = true;
						CallbackUtils.errorCallback(callback, contactResult.errorCode);
					} else {
						List<T> list = contactResult.list;
						members.contacts = (List<Contact>) list;
					}
					// countDown runs on both the success and the error path, so await always
					// returns once the contact callback has fired.
					contactsDone.countDown();
				}
			});
			try {
				contactsDone.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without invoking the callback at all.
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (!failed[0] && groupIds != null && groupIds.size() > 0) {
			new GroupService().loadGroups(groupIds, new ResultCallback() {
				@Override
				@SuppressWarnings("unchecked")
				public <T> void onResult(ResultCallback.CallbackResult<T> groupResult) {
					if (groupResult.isError) {
						failed[0] = true;
						CallbackUtils.errorCallback(callback, groupResult.errorCode);
					} else {
						List<T> list = groupResult.list;
						members.groups = (List<Group>) list;
					}
				}
			});
		}
		// On failure the error callback has already been called, so onResult is skipped to avoid a
		// second answer.
		if (!failed[0]) {
			result.data = members;
			callback.onResult(result);
		}
	}

	/**
	 * Base class for the repeat helpers. It holds the schedule being updated and the "now"
	 * calendar, whose year, month and day are captured once at construction.
	 */
	private static abstract class ScheduleRepeat{
		protected Schedule schedule;
		protected Calendar calendar;
		protected int year, month, day;

		public ScheduleRepeat(Schedule schedule, Calendar calendar) {
			this.schedule = schedule;
			this.calendar = calendar;
			this.year = calendar.get(Calendar.YEAR);
			this.month = calendar.get(Calendar.MONTH);
			this.day = calendar.get(Calendar.DAY_OF_MONTH);
		}

		/**
		 * Acts only when the stored next occurrence falls on a day before today; a next time
		 * earlier today counts as not passed. If no next time exists, the schedule becomes invalid
		 * with nextScheduleTime 0, and lastScheduleTime is updated only when a last time can be
		 * computed.
		 */
		public void updateNextSchedule(){
			if(isNextSchedulePassed()){
				Long nextTime = computeNextTime();
				if(nextTime != null){
					schedule.valid = true;
					schedule.nextScheduleTime = nextTime;
				}else{
					schedule.valid = false;
					schedule.nextScheduleTime = 0;
					Long lastTime = computeLastTime();
					if(lastTime != null){
						schedule.lastScheduleTime = lastTime;
					}
				}
			}
		}
		
		/**
		 * A repeatEndTime of 0 means the schedule repeats with no end date.
		 */
		protected boolean hasNoRepeatEnd(){
			return schedule.repeatEndTime == 0;
		}
		
		/**
		 * 计算下次时间，返回null表示无效
		 */
		protected abstract Long computeNextTime();
		
		/**
		 * 计算最后一次时间，返回null时不更新
		 */
		protected abstract Long computeLastTime();
		
		/**
		 * Subclasses use this result as the cutoff day that computeNextTime compares today against
		 * whenever a repeat end is set.
		 */
		protected abstract long computeFirstTime();
		
		private boolean isNextSchedulePassed(){
			// Compares calendar days only, so the time of day on either side does not matter.
			Calendar c = DateUtils.toCalendar(schedule.nextScheduleTime);
			DateUtils.YearMonthDay today = new DateUtils.YearMonthDay(year, month, day);
			DateUtils.YearMonthDay nextScheduleDay = new DateUtils.YearMonthDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			return today.isAfter(nextScheduleDay);
		}
		
		/**
		 * 返回距离开始跟进时间的天数
		 */
		protected long getDaysSinceBegin(){
			// Uses the same daysBetween(now, begin) argument order that DailyRepeat relies on when
			// it steps forward from beginTime.
			Calendar beginCalendar = DateUtils.toCalendar(schedule.beginTime);
			return DateUtils.daysBetween(calendar, beginCalendar);
		}
		
		protected long getDaysUntilRepeatEnd(){
			// Measures the days from beginTime to repeatEndTime; a negative value means the repeat
			// end lies before the start.
			Calendar repeatEndCal = DateUtils.toCalendar(schedule.beginTime);
			return DateUtils.daysBetween(DateUtils.toCalendar(schedule.repeatEndTime), repeatEndCal);
		}
	}
	
	/**
	 * A one-time schedule keeps its stored next time until a positive number of days have passed
	 * since beginTime. After that it becomes invalid, with beginTime as its last time.
	 */
	private class SingleRepeat extends ScheduleRepeat{
		public SingleRepeat(Schedule schedule, Calendar calendar) {
			super(schedule, calendar);
		}
		
		@Override
		protected Long computeNextTime(){
			return getDaysSinceBegin() > 0 ? null : Long.valueOf(schedule.nextScheduleTime);
		}
		
		@Override
		protected Long computeLastTime(){
			return schedule.beginTime;
		}
		
		@Override
		protected long computeFirstTime(){
			return schedule.beginTime;
		}
	}
	
	/**
	 * Repeats every repeatFrequency days, counted from beginTime. repeatFrequency must be
	 * positive, since it is used as a divisor.
	 */
	private class DailyRepeat extends ScheduleRepeat{
		public DailyRepeat(Schedule schedule, Calendar calendar) {
			super(schedule, calendar);
		}
		
		@Override
		protected Long computeNextTime(){
			Long nextTime = null;
			if(hasNoRepeatEnd()){
				Calendar startCalendar = DateUtils.toCalendar(schedule.beginTime);
				long daysBetween = DateUtils.daysBetween(calendar, startCalendar);
				// Rounds the elapsed days up to a multiple of the frequency. With frequency 3 and
				// 7 days elapsed: 7/3 = 2 with remainder 1, which gives 3 × 3 = 9, so the next
				// time is begin + 9 days. With 6 days elapsed it is begin + 6, which is today.
				long days = (daysBetween / schedule.repeatFrequency + (daysBetween % schedule.repeatFrequency == 0 ? 0 : 1)) * schedule.repeatFrequency;
				startCalendar.add(Calendar.DAY_OF_MONTH, (int)days);
				nextTime = startCalendar.getTimeInMillis();
			}else{
				// With an end set, the cutoff is the last occurrence on or before the repeat end.
				// Today being past it means there is no next time.
				long firstTime = computeFirstTime();
				Calendar firstCalendar = DateUtils.toCalendar(firstTime);
				DateUtils.YearMonthDay firstDay = new DateUtils.YearMonthDay(firstCalendar.get(Calendar.YEAR), firstCalendar.get(Calendar.MONTH), firstCalendar.get(Calendar.DAY_OF_MONTH));
				DateUtils.YearMonthDay currentDay = new DateUtils.YearMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				if(currentDay.isAfter(firstDay)){    //超过结束跟进时间，没有下次跟进时间
					nextTime = null;
				}else{           //在跟进时间范围内
					Calendar startCalendar = DateUtils.toCalendar(schedule.beginTime);
					long daysBetween = DateUtils.daysBetween(calendar, startCalendar);
					long days = (daysBetween / schedule.repeatFrequency + (daysBetween % schedule.repeatFrequency == 0 ? 0 : 1)) * schedule.repeatFrequency;
					startCalendar.add(Calendar.DAY_OF_MONTH, (int)days);
					nextTime = startCalendar.getTimeInMillis();
				}
			}
			return nextTime;
		}
		
		/**
		 * Rounds down instead of up: with frequency 3 and 7 days elapsed this gives begin + 6, the
		 * most recent occurrence.
		 */
		@Override
		protected Long computeLastTime(){
			Calendar startCalendar = DateUtils.toCalendar(schedule.beginTime);
			long daysBetween = DateUtils.daysBetween(calendar, startCalendar);
			long days = daysBetween / schedule.repeatFrequency * schedule.repeatFrequency;
			startCalendar.add(Calendar.DAY_OF_MONTH, (int)days);
			return startCalendar.getTimeInMillis();
		}
		
		/**
		 * Finds the last occurrence within the repeat window. For a window of 9 days and frequency
		 * 4: 9/4 × 4 = 8, so begin + 8. If the end is before begin, beginTime is used.
		 */
		@Override
		protected long computeFirstTime(){
			long firstTime = 0l;
			long daysBetween = getDaysUntilRepeatEnd();
			if(daysBetween < 0){  //超过重复时间
				firstTime = schedule.beginTime;
			}else{               //未超过重复时间
				
				long days = daysBetween / schedule.repeatFrequency * schedule.repeatFrequency;
				Calendar startCalendar = DateUtils.toCalendar(schedule.beginTime);
				startCalendar.add(Calendar.DAY_OF_MONTH, (int)days);
				firstTime = startCalendar.getTimeInMillis();
			}
			return firstTime;
		}
	}
	
	/**
	 * 按周重复
	 */
	private class WeeklyRepeat extends ScheduleRepeat{
		/**
		 * repeatDays are reduced modulo 7 into slots 0 to 6, so 7 and 0 mark the same slot. These
		 * slots are compared directly with DateUtils.getWeekday values.
		 */
		private boolean[] weekdayFlags = new boolean[7];   //按星期保存，注意，这里已经从0开始

		public WeeklyRepeat(Schedule schedule, Calendar calendar) {
			super(schedule, calendar);
			if (schedule.repeatDays != null) {
				for (Integer day : schedule.repeatDays) {
					if (day != null) {
						weekdayFlags[day % 7] = true;
					}
				}
			}
		}
		
		/**
		 * Scans forward from the current weekday, wrapping around the week and counting the
		 * current day itself. With flags {1, 4} and current 5, it checks 5, 6, 0, 1 and returns 1.
		 * It returns null only when no slot is flagged.
		 */
		private Integer findNextWeekday(int currentWeekday) {
			int i = currentWeekday % 7;
			Integer nextWeekday = null;
			// now check forward
			for (int j = 0; j < 7; j++) {
				if (weekdayFlags[i]) {
					return i;
				}
				i = (i + 1) % 7;
			}
			return nextWeekday;
		}
		
		/**
		 * Mirror of findNextWeekday that scans backward. With flags {1, 4} and start 3, it checks
		 * 3, 2, 1 and returns 1.
		 */
		private Integer findPrevWeekday(int currentWeekday){
			int i = currentWeekday & 7;
			Integer prevWeekday = null;
			for(int j = 0;j < 7;j ++){
				if(weekdayFlags[i]){
					return i;
				}
				i = ((i - 1) + 7) % 7;
			}
			return prevWeekday;
		}

		/**
		 * With no end date, the next time is the nearest flagged weekday from today, keeping the
		 * current time of day. With an end date, the same search runs only while today is not past
		 * the cutoff.
		 */
		@Override
		protected Long computeNextTime() {
			Long nextScheudleTime = null;
			if(hasNoRepeatEnd()){  //没有重复结束时间
				int currentWeekday = DateUtils.getWeekday(calendar);
				Integer nextWeekday = findNextWeekday(currentWeekday);
				if (nextWeekday != null) {
					Calendar c = DateUtils.toCalendar(calendar.getTimeInMillis());
					// Days ahead = (next + 7 − current) mod 7. For current 5 and next 1 this is 3.
					// When today itself is flagged it is 0.
					c.add(Calendar.DATE, (nextWeekday + 7 - currentWeekday) % 7);
					nextScheudleTime = c.getTimeInMillis();
				}else{
					// With no flagged weekday the stored next time is kept, so the schedule stays
					// valid.
					nextScheudleTime = schedule.nextScheduleTime;
				}
			}else{    //有重复结束时间
				long firstTime = computeFirstTime();
				Calendar tmpCal = DateUtils.toCalendar(firstTime);
				DateUtils.YearMonthDay now = new DateUtils.YearMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				DateUtils.YearMonthDay end = new DateUtils.YearMonthDay(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH),
						tmpCal.get(Calendar.DAY_OF_MONTH));
				if (now.isAfter(end)) {  //超过跟进时间
					nextScheudleTime = null;
				} else {
					int currentWeekday = DateUtils.getWeekday(calendar);
					Integer nextWeekday = findNextWeekday(currentWeekday);
					if (nextWeekday != null) {
						Calendar c = DateUtils.toCalendar(calendar.getTimeInMillis());
						c.add(Calendar.DATE, (nextWeekday + 7 - currentWeekday) % 7);
						nextScheudleTime = c.getTimeInMillis();
					} else {
						nextScheudleTime = schedule.nextScheduleTime;
					}
				}
			}
			return nextScheudleTime;
		}

		/**
		 * Finds the flagged weekday on or before the repeat end date. Unary minus binds before %,
		 * so for end weekday 3 and flag 1: addDays = 9 and −9 % 7 = −2, which moves two days back.
		 * A flagged end day gives 0.
		 */
		@Override
		protected Long computeLastTime() {
			Calendar c = DateUtils.toCalendar(schedule.repeatEndTime);
			int repeatEndWeekday = DateUtils.getWeekday(c);
			Calendar lastCal = DateUtils.toCalendar(c.getTimeInMillis());
			Integer prevWeekday = findPrevWeekday(repeatEndWeekday);
			Long lastTime = null;
			if(prevWeekday != null){
				int addDays = repeatEndWeekday + 7 - prevWeekday;
				lastCal.add(Calendar.DATE, -addDays % 7);
				lastTime = lastCal.getTimeInMillis();
			}else{
				lastTime = schedule.lastScheduleTime;
			}
			return lastTime;
		}

		/**
		 * Walks from beginTime to the repeat end date by whole weeks plus leftover days, then back
		 * to the nearest flagged weekday. For a begin weekday of 2 and 17 days: 2 weeks plus 3
		 * days lands on weekday 5, and with flag {1} it moves back 4 days. The time of day comes
		 * from beginTime.
		 */
		@Override
		protected long computeFirstTime() {
			long daysBetween = getDaysUntilRepeatEnd(); //获取重复结束时间与开始时间的间隔天数
			long firstTime = 0;
			if(daysBetween < 0){  //超过重复时间
				firstTime = schedule.beginTime;
			}else{      //未超过重复时间
				Calendar c = DateUtils.toCalendar(schedule.beginTime);
				int weekday = DateUtils.getWeekday(c);                //开始时间是星期几
				long weeksBetween = daysBetween / 7;         //开始时间到重复结束时间是过了几周
				long dayofweekBetween = daysBetween % 7;                   //重复结束时间开始时间之间为周内几天
				int startDayOfWeek = (int)((weekday + dayofweekBetween) % 7);           //结束时间是星期几
				c.add(Calendar.WEEK_OF_YEAR, (int)(weeksBetween));
				c.add(Calendar.DATE, (int)(dayofweekBetween));
				
				Integer prevWeekday = findPrevWeekday(startDayOfWeek);
				if(prevWeekday != null){
					c.add(Calendar.DATE, -((startDayOfWeek + 7 - prevWeekday) % 7));
				}
				firstTime = c.getTimeInMillis();
			}
			
			return firstTime;
		}
	}
	
	/**
	 * 月度重复
	 */
	private static class MonthlyRepeat extends ScheduleRepeat{
		/**
		 * Day-of-month flags: repeat day d sets slot (d − 1) mod 31, so days 1 to 31 map to slots
		 * 0 to 30.
		 */
		private boolean[] dayFlags = new boolean[31];
		
		public MonthlyRepeat(Schedule schedule, Calendar calendar) {
			super(schedule, calendar);
			List<Integer> days = schedule.repeatDays;
			if(days != null){
				for(Integer day : days){
					if(day != null){
						dayFlags[(day - 1) % 31] = true;
					}
				}
			}
		}
		
		/**
		 * Returns the flagged day on or before currentDay, wrapping to 31. With flags {10, 20} and
		 * current 5, it wraps to 20; a result above currentDay means the previous month.
		 */
		private Integer findPrevDay(int currentDay){
			int i = (currentDay - 1) % 31;
			Integer prevDay = null;
			for(int j = 0;j < 31;j ++){
				if(dayFlags[i]){
					return i + 1;
				}
				i = ((i - 1) + 31) % 31;
			}
			return prevDay;
		}
		
		/**
		 * Returns the flagged day on or after currentDay, wrapping to 1. With flags {10, 20} and
		 * current 25, it wraps to 10; a result below currentDay means the next month.
		 */
		private Integer findNextDay(int currentDay) {
			int i = (currentDay - 1) % 31;
			Integer nextDay = null;
			// now check forward
			for (int j = 0; j < 31; j++) {
				if (dayFlags[i]) {
					return i + 1;
				}
				i = (i + 1) % 31;
			}
			return nextDay;
		}
		
		/**
		 * Searches forward month by month for the first flagged day that exists in its month. With
		 * only day 31 flagged and today the 10th of a 30-day month, that month's 31st is invalid,
		 * so the search moves to the next month, restarts at day 1, and finds the 31st there.
		 */
		@Override
		protected Long computeNextTime(){
			Long nextScheduleTime = null;
			if(hasNoRepeatEnd()){  //没有重复结束时间
				Calendar startCalendar = DateUtils.toCalendar(schedule.beginTime);
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				// Keeps beginTime's time of day while moving the date to today, so every candidate
				// carries the original clock time.
				startCalendar.set(year, month, day);
				
				int currentMonth = month;
				int currentYear = year;
				int currentDay = day;
				while(true){
					Integer nextDay = findNextDay(currentDay);  //从当前日期开始寻找下一个可用的日期
					// With no flagged day the search falls back to beginTime instead of looping
					// forever.
					if(nextDay == null){  //如果没有找到
						nextScheduleTime = schedule.beginTime;
						break;
					}else{
						// A smaller found day means the search wrapped past the month end. For
						// example, flag 5 with today the 20th gives the 5th of the following
						// month.
						if(nextDay.intValue() < currentDay){  //跨了一个月，需要检查跨越的月份中是否有对应天数
							if(currentMonth == Calendar.DECEMBER){
								currentYear += 1;
								currentMonth = Calendar.JANUARY;
							}else{
								currentMonth += 1;
							}
							// If the flagged day does not exist in that month (day 31 in a 30-day
							// month), the search moves one more month ahead. It restarts from day 1,
							// since no other flagged day can exist in the skipped month either.
							if(DateUtils.isValidDate(nextDay, currentMonth, currentYear)){
								startCalendar.set(currentYear, currentMonth, nextDay);
								nextScheduleTime = startCalendar.getTimeInMillis();
								break;
							}else{
								if(currentMonth == Calendar.DECEMBER){  
									currentYear += 1;
									currentMonth = Calendar.JANUARY;
								}else{
									currentMonth += 1;
								}
								currentDay = 1;
							}
						}else{  //在同一个月
							if(DateUtils.isValidDate(nextDay, currentMonth, currentYear)){
								startCalendar.set(currentYear, currentMonth, nextDay);
								nextScheduleTime = startCalendar.getTimeInMillis();
								break;
							}else{
								if(currentMonth == Calendar.DECEMBER){
									currentYear += 1;
									currentMonth = Calendar.JANUARY;
								}else{
									currentMonth += 1;
								}
								currentDay = 1;
							}
						}
					}
				}
			}else{   //有重复结束时间
				// Same forward search as above, but run only while today is not after the cutoff
				// from computeFirstTime; after that the result is null.
				long firstTime = computeFirstTime();
				Calendar tmpCal = DateUtils.toCalendar(firstTime);
				DateUtils.YearMonthDay now = new DateUtils.YearMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				DateUtils.YearMonthDay end = new DateUtils.YearMonthDay(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH),
						tmpCal.get(Calendar.DAY_OF_MONTH));
				if (!now.isAfter(end)) {
					Calendar startCalendar = DateUtils.toCalendar(schedule.beginTime);
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DATE);
					startCalendar.set(year, month, day);
					
					int currentMonth = month;
					int currentYear = year;
					int currentDay = day;
					while(true){
						Integer nextDay = findNextDay(currentDay);  //从当前日期开始寻找下一个可用的日期
						if(nextDay == null){  //如果没有找到
							nextScheduleTime = schedule.beginTime;
							break;
						}else{
							if(nextDay.intValue() < currentDay){  //跨了一个月，需要检查跨越的月份中是否有对应天数
								if(currentMonth == Calendar.DECEMBER){
									currentYear += 1;
									currentMonth = Calendar.JANUARY;
								}else{
									currentMonth += 1;
								}
								if(DateUtils.isValidDate(nextDay, currentMonth, currentYear)){
									startCalendar.set(currentYear, currentMonth, nextDay);
									nextScheduleTime = startCalendar.getTimeInMillis();
									break;
								}else{
									if(currentMonth == Calendar.DECEMBER){
										currentYear += 1;
										currentMonth = Calendar.JANUARY;
									}else{
										currentMonth += 1;
									}
									currentDay = 1;
								}
							}else{  //在同一个月
								if(DateUtils.isValidDate(nextDay, currentMonth, currentYear)){
									startCalendar.set(currentYear, currentMonth, nextDay);
									nextScheduleTime = startCalendar.getTimeInMillis();
									break;
								}else{
									if(currentMonth == Calendar.DECEMBER){
										currentYear += 1;
										currentMonth = Calendar.JANUARY;
									}else{
										currentMonth += 1;
									}
									currentDay = 1;
								}
							}
						}
					}
				} else {  //已超过重复结束时间
					nextScheduleTime = null;
				}
			}
			
			return nextScheduleTime;
		}
		
		/**
		 * Walks backward from the repeat end date to the latest flagged day that exists. With only
		 * 31 flagged and an end on the 10th of March: February has no 31st, so the search steps to
		 * day 30, wraps again, and returns January 31.
		 */
		@Override
		protected Long computeLastTime(){
			Calendar repeatEndCal = DateUtils.toCalendar(schedule.repeatEndTime);
			Calendar startCal = DateUtils.toCalendar(schedule.beginTime);
			Calendar tmpCal = DateUtils.toCalendar(schedule.beginTime);
			int currentDay = repeatEndCal.get(Calendar.DATE);
			int currentYear = repeatEndCal.get(Calendar.YEAR);
			int currentMonth = repeatEndCal.get(Calendar.MONTH);
			DateUtils.YearMonthDay beginDate = new DateUtils.YearMonthDay(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DATE));
			DateUtils.YearMonthDay endDate = new DateUtils.YearMonthDay(repeatEndCal.get(Calendar.YEAR), repeatEndCal.get(Calendar.MONTH), repeatEndCal.get(Calendar.DATE));
			while(beginDate.isBefore(endDate)){
				Integer prevDay = findPrevDay(currentDay);
				if(prevDay == null){
					return schedule.beginTime;
				}
				
				if(prevDay > currentDay){	
					if(currentMonth == Calendar.JANUARY){      //将当前月和当前年份调整到上一月份
						currentYear -= 1;
						currentMonth = Calendar.DECEMBER;
					}else{
						currentMonth -= 1;
					}
					currentDay = prevDay;
					if(!DateUtils.isValidDate(currentDay, currentMonth, currentYear)){	 //调整后的月份中没有对应天数，需要继续调整
						currentDay -= 1;
						// Guards the step back from day 1, so the day wraps to 31 instead of
						// reaching 0.
						if(currentDay == 0){      //overflow
							currentDay = 31;
						}
						endDate.year = currentYear;
						endDate.month = currentMonth;
						endDate.day = currentDay;
						continue;
					}
					startCal.set(currentYear, currentMonth, currentDay);
					return startCal.getTimeInMillis();
				}else{	      //在同一个月
					if(!DateUtils.isValidDate(currentDay, currentMonth, currentYear)){
						currentDay -= 1;
						endDate.year = currentYear;
						endDate.month = currentMonth;
						endDate.day = currentDay;
						continue;
					}
					// The flagged day is in the end date's own month, so it is set directly on
					// that month.
					startCal.set(currentYear, currentMonth, prevDay);
					return startCal.getTimeInMillis();
				}
			}
			
			// When the end date is not after the begin date, beginTime is the last occurrence.
			return tmpCal.getTimeInMillis();
		}
		
		/**
		 * Finds the latest flagged day that exists on or before the repeat end, month by month
		 * backward. With no end it returns Long.MAX_VALUE, although computeNextTime calls it only
		 * when an end is set.
		 */
		@Override
		protected long computeFirstTime(){
			if(!hasNoRepeatEnd()){
				Calendar startCal = DateUtils.toCalendar(schedule.beginTime);
				Calendar endCal = DateUtils.toCalendar(schedule.repeatEndTime);
				DateUtils.YearMonthDay startTime = new DateUtils.YearMonthDay(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE));
				DateUtils.YearMonthDay endTime = new DateUtils.YearMonthDay(endCal.get(Calendar.YEAR), endCal.get(Calendar.MONTH), endCal.get(Calendar.DATE));
				
				int currentYear = endCal.get(Calendar.YEAR);
				int currentMonth = endCal.get(Calendar.MONTH);
				int currentDay = endCal.get(Calendar.DAY_OF_MONTH);
				
				//从结束时间开始，一月一月地向前寻找
				while(startTime.isBefore(endTime)){
					Integer prevDay = findPrevDay(currentDay);
					if(prevDay == null){
						return schedule.beginTime;
					}
					// A previous flagged day not above the end day lies in the end date's own
					// month, so the end date's day is simply replaced.
					if(prevDay <= currentDay){   //小于等于，表示该月份有这样日期
						endCal.set(Calendar.DAY_OF_MONTH, prevDay);
						return endCal.getTimeInMillis();
					}
					//向前调整月份
					if(currentMonth == Calendar.JANUARY){
						currentYear  -= 1;
						currentMonth = Calendar.DECEMBER;
					}else{
						currentMonth -= 1;
					}
					currentDay = prevDay;   //将日期重置为当前寻找的
					if(DateUtils.isValidDate(currentDay, currentMonth, currentYear)){  //如果调整后的月份中有这样天数，结束，否则继续向前寻找
						endCal.set(currentYear, currentMonth, currentDay);
						return endCal.getTimeInMillis();
					}
					// Steps down to the month's last real day. For example, landing on day 31 in
					// February moves down to February's last valid day before the search
					// continues.
					currentDay -= 1;
					while(!DateUtils.isValidDate(currentDay, currentMonth, currentYear)){
						currentDay -= 1;
					}
					
					endTime.year = currentYear;
					endTime.month = currentMonth;
					endTime.day = currentDay;
				}
				// The search reached the begin date without a match, so beginTime is the cutoff.
				return startCal.getTimeInMillis();
			}
			
			return Long.MAX_VALUE;
		}
	}
	
	/**
	 * 按指定年月日重复
	 */
	private static class YearlyRepeat extends ScheduleRepeat{
		
		/**
		 * Repeats on the month and day of the stored next time each year, moving only the year.
		 */
		public YearlyRepeat(Schedule schedule, Calendar calendar) {
			super(schedule, calendar);
		}
		
		/**
		 * Moves the stored next date into the current year. If that is not before today it is
		 * used; otherwise the following year's date is used. For example, a stored month 3 day 15
		 * with today month 6 day 1 gives next year's month 3 day 15.
		 */
		@Override
		protected Long computeNextTime(){
			Long nextSchTime = null;
			if(hasNoRepeatEnd()){
				Calendar tmpCal = DateUtils.toCalendar(schedule.nextScheduleTime);
				DateUtils.YearMonthDay nextTime = new DateUtils.YearMonthDay(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DATE));
				DateUtils.YearMonthDay today = new DateUtils.YearMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
				nextTime.year = today.year; //将下次执行时间的年份调整为今年
				if(!nextTime.isBefore(today)){ //下次跟进时间还未到
					tmpCal.set(Calendar.YEAR, nextTime.year);
					nextSchTime = tmpCal.getTimeInMillis();
				}else{  //下次时间已到
					tmpCal.set(Calendar.YEAR, nextTime.year + 1);
					nextSchTime = tmpCal.getTimeInMillis();
				}
			}else{  //需要检验是否在重复时间有效期内
				long firstTime = computeFirstTime();
				Calendar tmpCal = DateUtils.toCalendar(firstTime);
				DateUtils.YearMonthDay start = new DateUtils.YearMonthDay(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DATE));
				DateUtils.YearMonthDay now = new DateUtils.YearMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
				// Today being past the cutoff means the repeat window has closed, so there is no
				// next time.
				if(now.isAfter(start)){  //已经结束
					nextSchTime = null;
				}else{
					tmpCal = DateUtils.toCalendar(schedule.nextScheduleTime);
					DateUtils.YearMonthDay nextTime = new DateUtils.YearMonthDay(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), tmpCal.get(Calendar.DATE));
					DateUtils.YearMonthDay today = new DateUtils.YearMonthDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
					nextTime.year = today.year;  //将下次执行时间的年份调整为今年
					if(!nextTime.isBefore(today)){ //下次跟进时间还未到
						tmpCal.set(Calendar.YEAR, nextTime.year);
						nextSchTime = tmpCal.getTimeInMillis();
					}else{  //下次时间已到
						tmpCal.set(Calendar.YEAR, nextTime.year + 1);
						nextSchTime = tmpCal.getTimeInMillis();
					}
				}
			}
			return nextSchTime;
		}
		
		/**
		 * Puts the begin date's month and day in the repeat end's year, or the year before when
		 * that would fall after the end. For example, a begin of month 9 day 1 with an end of
		 * month 6 day 30 gives the previous year.
		 */
		@Override
		protected Long computeLastTime(){
			Calendar repeatEndCalendar = DateUtils.toCalendar(schedule.repeatEndTime);
			Calendar beginCalendar = DateUtils.toCalendar(schedule.beginTime);
			DateUtils.YearMonthDay endDate = new DateUtils.YearMonthDay(repeatEndCalendar.get(Calendar.YEAR), repeatEndCalendar.get(Calendar.MONTH), repeatEndCalendar.get(Calendar.DATE));
			DateUtils.YearMonthDay beginDate = new DateUtils.YearMonthDay(beginCalendar.get(Calendar.YEAR), beginCalendar.get(Calendar.MONTH), beginCalendar.get(Calendar.DATE));
			
			beginDate.year = endDate.year;
			
			if(beginDate.isAfter(endDate)){
				beginCalendar.set(Calendar.YEAR, endDate.year - 1);
			}else{
				beginCalendar.set(Calendar.YEAR, endDate.year);
			}
			
			return beginCalendar.getTimeInMillis();
		}
		
		/**
		 * Computes the last yearly occurrence within the repeat window. It falls back to beginTime
		 * when the end precedes the start or both are in the same year; otherwise it applies the
		 * same year adjustment as computeLastTime.
		 */
		@Override
		protected long computeFirstTime(){
			long firstTime = 0;
			
			if(getDaysUntilRepeatEnd() < 0){
				firstTime = schedule.beginTime;
			}else{
				
				Calendar beginCalendar = DateUtils.toCalendar(schedule.beginTime);
				int startYear = beginCalendar.get(Calendar.YEAR);
				int startMonth = beginCalendar.get(Calendar.MONTH);
				int startDay = beginCalendar.get(Calendar.DAY_OF_MONTH);
				
				Calendar repeatEndCalendar = DateUtils.toCalendar(schedule.repeatEndTime);
				int endYear = repeatEndCalendar.get(Calendar.YEAR);
				int endMonth = repeatEndCalendar.get(Calendar.MONTH);
				int endDay = repeatEndCalendar.get(Calendar.DATE);
				
				DateUtils.YearMonthDay startTime = new DateUtils.YearMonthDay(startYear, startMonth, startDay);
				DateUtils.YearMonthDay endTime = new DateUtils.YearMonthDay(endYear, endMonth, endDay);
				
				if(endTime.isBefore(startTime)){ //已经超过重复时间
					firstTime = schedule.beginTime;
				}else{
					if(startYear == endYear){  //相同年份，使用开始时间
						firstTime = schedule.beginTime;
					}else{
						startTime.year = endTime.year;
						if(startTime.isAfter(endTime)){
							startTime.year -= 1;
						}
						beginCalendar.set(Calendar.YEAR, startTime.year);
						firstTime = beginCalendar.getTimeInMillis();
					}
				}
			}
			
			
			return firstTime;
		}
	}
}
