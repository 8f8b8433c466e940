/*
 * Converts between the attendance protobuf messages and the app's models, keeps the local per-day
 * record and the pending-reason entries, and sends the group, statistics, report and setting
 * requests. Each server call goes through call, which starts a thread and routes the outcome to a
 * ResultCallback. Conversions such as toSign, toPositions and toTypeData turn absent fields into
 * 0, -1, false or empty lists. Local state lives in TwiceAttendItem rows, written by saveDayRecord
 * and markReasonGiven, and in JSON preference entries, written by saveUnNormal and removed by
 * readUnNormal or clearUnNormal.
 */
package com.garsadex.pocket.workattendance.util;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaDayStatRsp;
import com.garsadex.pocket.protobuf.PB_WaExtraDetail;
import com.garsadex.pocket.protobuf.PB_WaExtraDetailsReq;
import com.garsadex.pocket.protobuf.PB_WaExtraDetailsRsp;
import com.garsadex.pocket.protobuf.PB_WaExtraStatNotSignKey;
import com.garsadex.pocket.protobuf.PB_WaExtraStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaItem;
import com.garsadex.pocket.protobuf.PB_WaItemSetReq;
import com.garsadex.pocket.protobuf.PB_WaItemsReq;
import com.garsadex.pocket.protobuf.PB_WaItemsRsp;
import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.protobuf.PB_WaOutsideStatsReq;
import com.garsadex.pocket.protobuf.PB_WaOutsideStatsRsp;
import com.garsadex.pocket.protobuf.PB_WaOverTimeStatReq;
import com.garsadex.pocket.protobuf.PB_WaOverTimeStatRsp;
import com.garsadex.pocket.protobuf.PB_WaPersonReport;
import com.garsadex.pocket.protobuf.PB_WaPersonReportDetailType;
import com.garsadex.pocket.protobuf.PB_WaPersonReportReq;
import com.garsadex.pocket.protobuf.PB_WaPersonReportSub;
import com.garsadex.pocket.protobuf.PB_WaPosition;
import com.garsadex.pocket.protobuf.PB_WaRecordDatesReq;
import com.garsadex.pocket.protobuf.PB_WaRecordDatesRsp;
import com.garsadex.pocket.protobuf.PB_WaRecordDetailReq;
import com.garsadex.pocket.protobuf.PB_WaRecordDetailRsp;
import com.garsadex.pocket.protobuf.PB_WaReportDetailReq;
import com.garsadex.pocket.protobuf.PB_WaReportTypeData;
import com.garsadex.pocket.protobuf.PB_WaRestoreReq;
import com.garsadex.pocket.protobuf.PB_WaBindStatusRsp;
import com.garsadex.pocket.protobuf.PB_WaSignReasonReq;
import com.garsadex.pocket.protobuf.PB_WaSignReasonRsp;
import com.garsadex.pocket.protobuf.PB_WaSignRecord;
import com.garsadex.pocket.protobuf.PB_WaSignSettingItem;
import com.garsadex.pocket.protobuf.PB_WaSignSettingReq;
import com.garsadex.pocket.protobuf.PB_WaSignSettingRsp;
import com.garsadex.pocket.protobuf.PB_WaSignSettingSetReq;
import com.garsadex.pocket.protobuf.PB_WaStatListReq;
import com.garsadex.pocket.protobuf.PB_WaStatListRsp;
import com.garsadex.pocket.protobuf.PB_WaStatNotSignKey;
import com.garsadex.pocket.protobuf.PB_WaStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.protobuf.PB_WaWifi;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.garsadex.pocket.workattendance.dao.TwiceAttendDao;
import com.garsadex.pocket.workattendance.data.WaUnNormalData;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.model.AttendanceItem;
import com.garsadex.pocket.workattendance.net.SyncMode;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.net.AttendanceDetailRequest;
import com.garsadex.pocket.workattendance.net.AttendanceRecordResponse;
import com.garsadex.pocket.workattendance.net.GetExtraStatDetailRsp;
import com.garsadex.pocket.workattendance.net.OutsideStats;
import com.garsadex.pocket.workattendance.net.OverTimeStatistics;
import com.garsadex.pocket.workattendance.net.PersonReportTypeData;
import com.garsadex.pocket.workattendance.net.SignSettingItem;
import com.garsadex.pocket.workattendance.net.SignSettingResponse;
import com.garsadex.pocket.workattendance.net.WaPersonReportRsp;
import com.garsadex.pocket.workattendance.net.WaPersonReportSubsRsp;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.AttendanceDayInfo;
import com.garsadex.pocket.workattendance.pojo.AttendanceDetailResult;
import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 考勤记录：本地记录的查询，以及与服务器的考勤请求（模块 31，动作码见下）。
 * 请求在工作线程上发送，回调也在工作线程上。
 */
public class AttendanceRecordUtils {

	/** 考勤模块号 */
	public static final short MODULE = 31;

	/**
	 * Each constant is ActionCodes.build(MODULE, n). The n values are not contiguous (15 and 19
	 * are skipped), and call uses the low 16 bits of the result in its thread name.
	 */
	public static final int WA_SIGN_REASON = ActionCodes.build(MODULE, 1);
	public static final int WA_SIGN = ActionCodes.build(MODULE, 2);
	public static final int WA_GET_DAY = ActionCodes.build(MODULE, 3);
	public static final int WA_SIGN_SETTING_GET = ActionCodes.build(MODULE, 4);
	public static final int WA_SIGN_SETTING_SET = ActionCodes.build(MODULE, 5);
	public static final int WA_MY_HIS_DATES = ActionCodes.build(MODULE, 6);
	public static final int WA_DAY_STAT = ActionCodes.build(MODULE, 7);
	public static final int WA_MONTH_SUMMARY = ActionCodes.build(MODULE, 8);
	public static final int WA_STD_POSITION = ActionCodes.build(MODULE, 9);
	public static final int WA_RECORD_DATES = ActionCodes.build(MODULE, 10);
	public static final int WA_STAT_LIST = ActionCodes.build(MODULE, 11);
	public static final int WA_OUTSIDE_STATS = ActionCodes.build(MODULE, 12);
	public static final int WA_OVERTIME_STAT = ActionCodes.build(MODULE, 13);
	public static final int WA_EXTRA_DETAILS = ActionCodes.build(MODULE, 14);
	public static final int WA_PERSON_REPORTS = ActionCodes.build(MODULE, 16);
	public static final int WA_REPORT_DETAIL = ActionCodes.build(MODULE, 17);
	public static final int WA_RECORD_DETAIL = ActionCodes.build(MODULE, 18);
	public static final int WA_BIND_STATUS = ActionCodes.build(MODULE, 20);
	public static final int WA_RESTORE = ActionCodes.build(MODULE, 21);
	public static final int WA_ITEMS = ActionCodes.build(MODULE, 22);
	public static final int WA_ITEM_SET = ActionCodes.build(MODULE, 23);

	private static final String TAG = "AttendanceRecordUtils";

	/** 待填原因的异常签到（本地保存，JSON），见 saveUnNormal */
	static final String KEY_AM_TO_WORK = "wa_unnormal_am_to_work";
	/**
	 * There is one preference key per pending slot: start of work late, start of work off-location
	 * only, end of work late, end of work off-location only, and the second period's start.
	 */
	static final String KEY_AM_TO_WORK_LOC = "wa_unnormal_am_to_work_loc";
	static final String KEY_PM_TO_OFF = "wa_unnormal_pm_to_off";
	static final String KEY_PM_TO_OFF_LOC = "wa_unnormal_pm_to_off_loc";
	static final String KEY_PM_TO_WORK = "wa_unnormal_pm_to_work";
	/**
	 * Lists every slot, so counting and clearing visit all five.
	 */
	private static final String[] UNNORMAL_KEYS = {KEY_AM_TO_WORK, KEY_AM_TO_WORK_LOC, KEY_PM_TO_OFF,
			KEY_PM_TO_OFF_LOC, KEY_PM_TO_WORK};

	// ---------------- 本地记录 ----------------

	/**
	 * 某天（0 点毫秒数）的本地考勤记录，没有时为 null
	 */
	public static AttendResultInfo findByDay(long dayStart) {
		// Any failure in the query is logged and treated as no record, so callers cannot tell an
		// error from an empty day.
		try {
			TwiceAttendItem item = new TwiceAttendDao().queryByDay(dayStart);
			// The row is wrapped in AttendResultInfo; a missing row gives null without an
			// exception.
			return item == null ? null : new AttendResultInfo(item);
		} catch (Exception e) {
			AppLogger.log(TAG, e);
			return null;
		}
	}

	/**
	 * 某天（yyyy-MM-dd）的本地考勤记录，没有时为 null
	 */
	public static AttendResultInfo queryByDate(String date) throws ParseException {
		// Parses the string, moves to that day's start, then looks it up. A bad string throws
		// ParseException rather than returning null.
		return findByDay(DateUtils.getDayStartMillis(DateUtils.getDay(DateUtils.parse(date))));
	}

	/**
	 * 由服务器的当天数据更新本地记录：应上下班时间、是否需要签到、签到结果
	 */
	public static void saveDayRecord(long dayStart, PB_WaGetDayRsp day) {
		// Without a group id nothing is stored, because server_id becomes the row's group.
		if (day == null || day.server_id == null) {
			return;
		}
		// A fresh row is built from scratch, not loaded, so no field of an earlier row for the day
		// is reused.
		TwiceAttendItem item = new TwiceAttendItem();
		item.serverId = day.server_id;
		item.day = dayStart;
		// Starts as not needed. Only a start-of-work time point turns it on, so a day with only
		// end-of-work points, or none, counts as needing no sign.
		item.needSignIn = false;
		if (day.date_status != null) {
			for (PB_WaDateStatus status : day.date_status) {
				// Points without a late_time are ignored entirely.
				if (status.time == null || status.time.late_time == null) {
					continue;
				}
				if (status.type == PB_WaType.WA_BEGIN_WORK) {
					// Keeps the earliest start time: points at 9:00 and 13:30 give a signInTime of
					// 9:00.
					if (item.signInTime == 0 || status.time.late_time < item.signInTime) {
						item.signInTime = status.time.late_time;
					}
					item.needSignIn = true;
				} else if (status.type == PB_WaType.WA_END_WORK) {
					// Keeps the latest end time: 12:00 and 18:00 give 18:00.
					item.signOutTime = Math.max(item.signOutTime, status.time.late_time);
				}
			}
		}
		item.status = TwiceAttendItem.AttendResultStatue.WA_NOT_SIGN;
		String inReason = null;
		if (day.signs != null) {
			for (PB_WaSignRecord sign : day.signs) {
				// Missed-sign placeholders and records without a time do not count as signs.
				if (Boolean.TRUE.equals(sign.unsigned) || sign.sign_time == null) {
					continue;
				}
				// The earliest start sign wins, and its order id and reason come with it. With
				// signs at 8:55 and 9:10, inTime is 8:55.
				if (sign.wa_type == PB_WaType.WA_BEGIN_WORK && (item.inTime == 0 || sign.sign_time < item.inTime)) {
					item.inTime = sign.sign_time;
					item.orderId = sign.order_id == null ? 0 : sign.order_id;
					inReason = sign.reason;
				} else if (sign.wa_type == PB_WaType.WA_END_WORK) {
					// The latest end sign wins.
					item.outTime = Math.max(item.outTime, sign.sign_time);
				}
			}
		}
		// The status is derived from the times alone, and only then checked against the reason of
		// the earliest start sign.
		item.status = resultStatus(item);
		// Example: scheduled 9:00, first start sign 9:10 with a reason filled in gives
		// reason-given. The same sign with an empty reason stays awaiting a reason.
		if (item.status == TwiceAttendItem.AttendResultStatue.WA_AUTO_SIGN_EXCEPTION_NO_REASON
				&& inReason != null && inReason.length() > 0) {
			item.status = TwiceAttendItem.AttendResultStatue.WA_SIGN_EXCEPTION;
		}
		// A database failure is only logged; the caller is not told.
		try {
			new TwiceAttendDao().save(item);
		} catch (Exception e) {
			AppLogger.log(TAG, e);
		}
	}

	/**
	 * 时间点对应的签到：上下班类型与时段都相同，且不是未签到的占位
	 */
	public static PB_WaSignRecord findSign(PB_WaGetDayRsp day, PB_WaDateStatus point) {
		// A day with no signs matches nothing.
		if (day.signs == null) {
			return null;
		}
		// A missing index counts as period 0 on both sides, so a point and a sign that both lack
		// an index match each other.
		int index = point.index == null ? 0 : point.index;
		for (PB_WaSignRecord sign : day.signs) {
			int signIndex = sign.sign_index == null ? 0 : sign.sign_index;
			// The first matching real sign wins; missed-sign placeholders are skipped even when
			// type and index match.
			if (sign.wa_type == point.type && signIndex == index && !Boolean.TRUE.equals(sign.unsigned)) {
				return sign;
			}
		}
		return null;
	}

	/**
	 * 一天的结果：无需考勤为 WA_INVALID；没签到为 WA_NOT_SIGN；签到晚于应到时间（按分钟）为异常，
	 * 还没填原因时为 WA_AUTO_SIGN_EXCEPTION_NO_REASON；其余为正常
	 */
	static TwiceAttendItem.AttendResultStatue resultStatus(TwiceAttendItem item) {
		// The order of checks matters. A day needing no sign is invalid even if signs exist, and a
		// missing sign is reported before any lateness check.
		if (!item.needSignIn) {
			return TwiceAttendItem.AttendResultStatue.WA_INVALID;
		}
		if (item.inTime == 0) {
			return TwiceAttendItem.AttendResultStatue.WA_NOT_SIGN;
		}
		// Compares the two times after normalizeTime. Only a strictly later normalized sign time
		// counts as late, so equal values are normal.
		if (AttendanceTimeUtils.normalizeTime(item.inTime) > AttendanceTimeUtils.normalizeTime(item.signInTime)) {
			return TwiceAttendItem.AttendResultStatue.WA_AUTO_SIGN_EXCEPTION_NO_REASON;
		}
		return TwiceAttendItem.AttendResultStatue.WA_SIGN_SUCCESS;
	}

	// ---------------- 待处理的异常签到 ----------------

	public static WaUnNormalData getAmToWork() {
		// Each getter returns the pending entry for one slot, or null when the slot is empty,
		// unreadable or from another day; reading an expired entry also deletes it.
		return readUnNormal(KEY_AM_TO_WORK);
	}

	public static WaUnNormalData getAmToWorkLoc() {
		return readUnNormal(KEY_AM_TO_WORK_LOC);
	}

	public static WaUnNormalData getPmToOff() {
		return readUnNormal(KEY_PM_TO_OFF);
	}

	public static WaUnNormalData getPmToOffLoc() {
		return readUnNormal(KEY_PM_TO_OFF_LOC);
	}

	public static WaUnNormalData getPmToWork() {
		return readUnNormal(KEY_PM_TO_WORK);
	}

	/**
	 * 待填原因的异常签到有几条
	 */
	public int getUnhandledCount() {
		// Counts the filled slots, from 0 to 5. Because readUnNormal deletes stale entries,
		// calling this also clears leftovers from earlier days.
		int count = 0;
		for (String key : UNNORMAL_KEYS) {
			if (readUnNormal(key) != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 记下一次待填原因的异常签到。上班：时间异常记在 am_to_work，只是地点异常记在 am_to_work_loc；
	 * 下班同理（pm_to_off）；第二个时段的上班记在 pm_to_work
	 */
	public static void saveUnNormal(WaUnNormalData data, PB_WaType type, int signIndex, boolean locationOnly) {
		String key;
		// Any type other than start of work is treated as end of work. For start of work, a
		// signIndex above 0 always uses the second-period slot, whatever locationOnly is. Example:
		// start of work, index 1, location only goes to pm_to_work.
		if (type == PB_WaType.WA_BEGIN_WORK) {
			key = signIndex > 0 ? KEY_PM_TO_WORK : (locationOnly ? KEY_AM_TO_WORK_LOC : KEY_AM_TO_WORK);
		} else {
			key = locationOnly ? KEY_PM_TO_OFF_LOC : KEY_PM_TO_OFF;
		}
		// Overwrites the slot, so only the latest entry per slot is kept.
		MoaApplication.getInstance().getPreferences().saveString(key, new Gson().toJson(data));
	}

	/**
	 * 填了原因的签到不再待处理
	 */
	static void clearUnNormal(long orderId) {
		// Matches each slot on the order id of its first record's detail; one order id can clear
		// more than one slot.
		for (String key : UNNORMAL_KEYS) {
			WaUnNormalData data = readUnNormal(key);
			if (data != null && data.records != null && !data.records.isEmpty()
					&& data.records.get(0).detail != null && data.records.get(0).detail.orderId == orderId) {
				MoaApplication.getInstance().getPreferences().remove(key);
			}
		}
	}

	/**
	 * 只取今天的；过了当天的自动作废
	 */
	private static WaUnNormalData readUnNormal(String key) {
		// Each slot holds one JSON-encoded WaUnNormalData.
		String json = MoaApplication.getInstance().getPreferences().getString(key);
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			WaUnNormalData data = new Gson().fromJson(json, WaUnNormalData.class);
			// Only the first record's sign time dates the entry. An entry without it is treated as
			// absent but is left stored.
			if (data == null || data.records == null || data.records.isEmpty() || data.records.get(0).detail == null) {
				return null;
			}
			long signTime = data.records.get(0).detail.signTime;
			// The reference time is the device clock plus the long stored under
			// server_time_tick_range, so changing that value shifts which day counts as today.
			long now = System.currentTimeMillis() + MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range");
			if (!AttendanceTimeUtils.isSameDay(signTime, now)) {
				// An entry from another day is removed as a side effect of reading it.
				MoaApplication.getInstance().getPreferences().remove(key);
				return null;
			}
			return data;
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---------------- 签到 ----------------

	/**
	 * 提交一次异常签到（迟到、早退、外勤）的原因；成功后本地记录改为已填原因的异常
	 */
	public static void submitReason(final long serverId, final long orderId, final long signTime,
			final String reason, final PB_WaOutType outType, final String address, final ResultCallback callback) {
		final PB_WaSignReasonReq req = new PB_WaSignReasonReq.Builder().serverId(serverId).orderId(orderId)
				.signTime(signTime).reason(reason).outType(outType).address(address).build();
		call(WA_SIGN_REASON, new ProtoRequest<PB_WaSignReasonRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaSignReasonRsp response) throws IOException {
				// On success, the local day containing signTime moves from awaiting a reason to
				// reason-given, and pending slots for this order id are cleared, both before the
				// caller hears of success.
				markReasonGiven(DateUtils.getDayStartMillis(DateUtils.getDay(signTime)));
				clearUnNormal(orderId);
				CallbackUtils.successCallback(callback, response);
			}
		}, callback);
	}

	private static void markReasonGiven(long dayStart) {
		try {
			TwiceAttendDao dao = new TwiceAttendDao();
			TwiceAttendItem item = dao.queryByDay(dayStart);
			// Only the auto-late-without-reason state changes. A day in any other state is left as
			// it is, and a missing row is ignored.
			if (item != null && item.status == TwiceAttendItem.AttendResultStatue.WA_AUTO_SIGN_EXCEPTION_NO_REASON) {
				item.status = TwiceAttendItem.AttendResultStatue.WA_SIGN_EXCEPTION;
				dao.save(item);
			}
		} catch (Exception e) {
			AppLogger.log(TAG, e);
		}
	}

	// ---------------- 签到提醒设置 ----------------

	public static void loadSignSettings(boolean syncAutoSign, final ResultCallback callback) {
		final PB_WaSignSettingReq req = new PB_WaSignSettingReq.Builder().sync_auto_sign(syncAutoSign).build();
		// Getting and setting share one response handler, since both replies carry the saved
		// settings.
		call(WA_SIGN_SETTING_GET, signSettingsRequest(req, callback), callback);
	}

	public static void saveSignSettings(boolean autoSign, List<SignSettingItem> items, final ResultCallback callback) {
		List<PB_WaSignSettingItem> list = new ArrayList<PB_WaSignSettingItem>();
		if (items != null) {
			for (SignSettingItem item : items) {
				// A null type is sent as 0, the same as the first PB_WaType, and items keep the
				// caller's order.
				list.add(new PB_WaSignSettingItem.Builder().type(item.type == null ? 0 : item.type.ordinal())
						.enabled(item.enabled).begin_value(item.beginWorkValue).end_value(item.endWorkValue)
						.sign_mode(item.signMode).build());
			}
		}
		// A null items argument sends an empty list.
		final PB_WaSignSettingSetReq req = new PB_WaSignSettingSetReq.Builder().auto_sign(autoSign).items(list).build();
		call(WA_SIGN_SETTING_SET, signSettingsRequest(req, callback), callback);
	}

	/**
	 * 取或存签到提醒设置的请求：服务器都回送保存后的设置；data 为 SignSettingResponse
	 */
	private static ProtoRequest<PB_WaSignSettingRsp> signSettingsRequest(final Message req,
			final ResultCallback callback) {
		return new ProtoRequest<PB_WaSignSettingRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaSignSettingRsp response) throws IOException {
				CallbackUtils.successCallback(callback, toSettings(response));
			}
		};
	}

	/**
	 * Each server item becomes one SignSettingItem in the same order, and items is never null.
	 */
	static SignSettingResponse toSettings(PB_WaSignSettingRsp rsp) {
		SignSettingResponse s = new SignSettingResponse();
		// Only an explicit true turns auto sign on; an absent value means false.
		s.autoSign = Boolean.TRUE.equals(rsp.auto_sign);
		s.items = new ArrayList<SignSettingItem>();
		if (rsp.items != null) {
			for (PB_WaSignSettingItem p : rsp.items) {
				SignSettingItem item = new SignSettingItem();
				int type = intOf(p.type);
				// A missing or out-of-range type falls back to values()[0] instead of throwing;
				// for example, -1 becomes the first value.
				item.type = PB_WaType.values()[type >= 0 && type < PB_WaType.values().length ? type : 0];
				item.signMode = intOf(p.sign_mode);
				item.enabled = Boolean.TRUE.equals(p.enabled);
				item.beginWorkValue = intOf(p.begin_value);
				item.endWorkValue = intOf(p.end_value);
				s.items.add(item);
			}
		}
		return s;
	}

	// ---------------- 考勤组记录与统计 ----------------

	/**
	 * 考勤组有记录的日期，从 lastDate 之前往前取 count 天；data 为 AttendanceRecordResponse
	 */
	public static void loadRecordDates(long serverId, long lastDate, int count, boolean deleted,
			final ResultCallback callback) {
		final PB_WaRecordDatesReq req = new PB_WaRecordDatesReq.Builder().server_id(serverId).last_date(lastDate)
				.count(count).deleted(deleted).build();
		call(WA_RECORD_DATES, new ProtoRequest<PB_WaRecordDatesRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaRecordDatesRsp response) throws IOException {
				AttendanceRecordResponse r = new AttendanceRecordResponse();
				// Both lists are copied into new ArrayLists and are empty, never null, when the
				// server omits them.
				r.dates = response.dates == null ? new ArrayList<Long>() : new ArrayList<Long>(response.dates);
				r.overTimeDates = response.over_time_dates == null ? new ArrayList<Long>()
						: new ArrayList<Long>(response.over_time_dates);
				CallbackUtils.successCallback(callback, r);
			}
		}, callback);
	}

	/**
	 * 一天签到统计中的一页（准时、迟到、早退或未签到）；list 为 WorkAttendanceSumSignResponse
	 */
	public static void getSignStatList(long serverId, long date, List<Long> groupIds, PB_WaType waType,
			PB_WaStatSignKey signKey, PB_WaStatNotSignKey notSignKey, boolean fromRecord, ResultCallback callback) {
		// Builds the same stat-list request as getOutsideSignList, but with outside false and no
		// paging fields set.
		statList(new PB_WaStatListReq.Builder().server_id(serverId).date(date).group_ids(groupIds).wa_type(waType)
				.sign_key(signKey).not_sign_key(notSignKey).from_record(fromRecord).outside(false).build(), callback);
	}

	/**
	 * 未用绑定手机的签到（signKey 的 bound_type）；list 为 WorkAttendanceSumSignResponse
	 */
	public static void loadSignRecords(long serverId, long date, List<Long> groupIds, PB_WaType waType,
			PB_WaStatSignKey signKey, PB_WaStatNotSignKey notSignKey, boolean fromRecord, ResultCallback callback) {
		// Delegates unchanged; which signs come back depends only on the signKey the caller
		// passes.
		getSignStatList(serverId, date, groupIds, waType, signKey, notSignKey, fromRecord, callback);
	}

	/**
	 * 一种外勤类型的签到，一页 count 条，从 orderId 之后；list 为 WorkAttendanceSumSignResponse
	 */
	public static void getOutsideSignList(long serverId, long date, List<Long> groupIds, PB_WaType waType,
			PB_WaOutType outType, long orderId, int count, int index, boolean fromRecord, ResultCallback callback) {
		// Only this variant sets the paging fields orderId, count and index.
		statList(new PB_WaStatListReq.Builder().server_id(serverId).date(date).group_ids(groupIds).wa_type(waType)
				.out_type(outType).order_id(orderId).count(count).index(index).from_record(fromRecord).outside(true)
				.build(), callback);
	}

	private static void statList(final PB_WaStatListReq req, final ResultCallback callback) {
		call(WA_STAT_LIST, signListRequest(req, callback), callback);
	}

	/**
	 * 回送一页签到记录的请求（统计列表、报表明细）；list 为 WorkAttendanceSumSignResponse
	 */
	private static ProtoRequest<PB_WaStatListRsp> signListRequest(final Message req, final ResultCallback callback) {
		return new ProtoRequest<PB_WaStatListRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaStatListRsp response) throws IOException {
				// Records go through toSigns, so missed-sign placeholders arrive with serverId -1
				// and a nested unSign. The result is delivered as a list result, with empty set
				// when there are none.
				listCallback(callback, toSigns(response.records));
			}
		};
	}

	/**
	 * 一天外勤签到按类型的人数；data 为 OutsideStats
	 */
	public static void loadOutsideStats(long serverId, long date, List<Long> groupIds, int waType, int index,
			boolean fromRecord, final ResultCallback callback) {
		final PB_WaOutsideStatsReq req = new PB_WaOutsideStatsReq.Builder().server_id(serverId).date(date)
				.group_ids(groupIds).index(index).from_record(fromRecord)
				.wa_type(AttendanceTimeUtils.getSignParams(waType).waType).build();
		call(WA_OUTSIDE_STATS, new ProtoRequest<PB_WaOutsideStatsRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaOutsideStatsRsp response) throws IOException {
				OutsideStats stats = new OutsideStats();
				// Each count is 0 when omitted.
				stats.personnelCount = intOf(response.personnel_count);
				stats.travelCount = intOf(response.travel_count);
				stats.otherCount = intOf(response.other_count);
				CallbackUtils.successCallback(callback, stats);
			}
		}, callback);
	}

	/**
	 * 考勤组一天各项签到统计的人数；list 为 Integer，按 sign_statue 的顺序，末位为未用绑定手机的签到
	 */
	public static void loadDayStats(long serverId, long date, final ResultCallback callback) {
		// 与外勤人数同样的请求（不分上下班）
		final PB_WaOutsideStatsReq req = new PB_WaOutsideStatsReq.Builder().server_id(serverId).date(date).index(0).build();
		// Sent under the day-stat action rather than the outside-stats one, so the reply is read
		// as a PB_WaDayStatRsp.
		call(WA_DAY_STAT, new ProtoRequest<PB_WaDayStatRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaDayStatRsp response) throws IOException {
				// The counts come back as the raw server list, wrapped as a list result; an absent
				// list becomes empty, with empty set.
				listCallback(callback, response.counts == null ? new ArrayList<Integer>() : response.counts);
			}
		}, callback);
	}

	/**
	 * 这些天（当天零点）的加班人数；data 为 OverTimeStatistics
	 */
	public static void loadOverTimeStat(long serverId, List<Long> dates, boolean fromRecord,
			final ResultCallback callback) {
		final PB_WaOverTimeStatReq req = new PB_WaOverTimeStatReq.Builder().server_id(serverId)
				.dates(dates).from_record(fromRecord).build();
		call(WA_OVERTIME_STAT, new ProtoRequest<PB_WaOverTimeStatRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaOverTimeStatRsp response) throws IOException {
				OverTimeStatistics s = new OverTimeStatistics();
				s.workOverTimeCount = intOf(response.work_count);
				s.unworkOverTimeCount = intOf(response.unwork_count);
				// originalAddress may be null; the position list never is.
				s.originalAddress = response.original_address;
				s.moreAddressList = toPositions(response.positions);
				CallbackUtils.successCallback(callback, s);
			}
		}, callback);
	}

	/**
	 * 一天加班签到（或未签到）的一页；data 为 ArrayList&lt;GetExtraStatDetailRsp&gt;
	 */
	public static void getExtraStatDetails(long serverId, long date, List<Long> groupIds, PB_WaExtraStatSignKey signKey,
			PB_WaExtraStatNotSignKey notSignKey, boolean twice, final ResultCallback callback) {
		final PB_WaExtraDetailsReq req = new PB_WaExtraDetailsReq.Builder().server_id(serverId).date(date)
				.group_ids(groupIds).sign_key(signKey).not_sign_key(notSignKey).twice(twice).build();
		call(WA_EXTRA_DETAILS, new ProtoRequest<PB_WaExtraDetailsRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaExtraDetailsRsp response) throws IOException {
				ArrayList<GetExtraStatDetailRsp> list = new ArrayList<GetExtraStatDetailRsp>();
				if (response.details != null) {
					for (PB_WaExtraDetail d : response.details) {
						GetExtraStatDetailRsp r = new GetExtraStatDetailRsp();
						// Each row's contact is looked up locally from its pid. A bound type
						// absent on either side stays -1, and absent out-of-range flags are false.
						r.pid = longOf(d.pid);
						r.contact = ContactService.getContact(r.pid);
						r.workType = intOf(d.work_type);
						r.signOnTime = longOf(d.sign_on_time);
						r.signOffTime = longOf(d.sign_off_time);
						r.signOnBoundType = d.sign_on_bound == null ? -1 : d.sign_on_bound;
						r.signOffBoundType = d.sign_off_bound == null ? -1 : d.sign_off_bound;
						r.signOnOutOfRange = Boolean.TRUE.equals(d.sign_on_out);
						r.signOffOutOfRange = Boolean.TRUE.equals(d.sign_off_out);
						r.orderId = longOf(d.order_id);
						list.add(r);
					}
				}
				// Delivered as data, not as a list result, unlike most list calls in this class.
				CallbackUtils.successCallback(callback, list);
			}
		}, callback);
	}

	/**
	 * 一次签到的详情；data 为 AttendanceDetailResult
	 */
	public static void loadRecordDetail(AttendanceDetailRequest request, boolean fromRecord,
			final ResultCallback callback) {
		// Every field of the request object is copied into the protobuf request.
		final PB_WaRecordDetailReq req = new PB_WaRecordDetailReq.Builder().server_id(request.serverId)
				.pid(request.pid).date(request.date).wa_type(request.waType).user_type(request.userType)
				.index(request.wrkIndex).extra(request.isExtra).from_record(fromRecord).build();
		call(WA_RECORD_DETAIL, new ProtoRequest<PB_WaRecordDetailRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaRecordDetailRsp response) throws IOException {
				AttendanceDetailResult r = new AttendanceDetailResult();
				// Attachments stay in protobuf form; boundType becomes the enum ordinal, or null.
				r.attachments = response.attachments;
				r.boundType = response.bound_type == null ? null : Integer.valueOf(response.bound_type.ordinal());
				CallbackUtils.successCallback(callback, r);
			}
		}, callback);
	}

	// ---------------- 报表 ----------------

	/**
	 * 考勤组一个月的报表，每人一条，一页 count 人，从 personId 之后；list 为 WaPersonReportRsp
	 */
	public static void loadMonthReports(final ResultCallback callback, long serverId, long date, long personId,
			int count, boolean fromRecord) {
		// single is false, so every report in the reply is delivered as a list result.
		personReports(new PB_WaPersonReportReq.Builder().server_id(serverId).date(date).pid(personId).count(count)
				.from_record(fromRecord).build(), false, callback);
	}

	/**
	 * 一个人一个月的报表；data 为 WaPersonReportRsp
	 */
	public static void loadPersonalReport(final ResultCallback callback, long serverId, long date, long personId,
			boolean fromRecord) {
		// Asks for one report and delivers the first one as data, or null if none came back.
		personReports(new PB_WaPersonReportReq.Builder().server_id(serverId).date(date).pid(personId).count(1)
				.from_record(fromRecord).single(true).build(), true, callback);
	}

	private static void personReports(final PB_WaPersonReportReq req, final boolean single,
			final ResultCallback callback) {
		// Monthly and personal reports both use this action; toReport converts each entry and
		// looks up its contact.
		call(WA_PERSON_REPORTS, new ProtoRequest<com.garsadex.pocket.protobuf.PB_WaPersonReportRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(com.garsadex.pocket.protobuf.PB_WaPersonReportRsp response) throws IOException {
				List<WaPersonReportRsp> list = new ArrayList<WaPersonReportRsp>();
				if (response.reports != null) {
					for (PB_WaPersonReport p : response.reports) {
						list.add(toReport(p));
					}
				}
				// single decides the shape: one object through successCallback, or the whole list
				// through listCallback.
				if (single) {
					CallbackUtils.successCallback(callback, list.isEmpty() ? null : list.get(0));
				} else {
					listCallback(callback, list);
				}
			}
		}, callback);
	}

	/**
	 * 个人报表中一类的签到明细；list 为 WorkAttendanceSumSignResponse
	 */
	public static void loadPersonReportDetail(long serverId, long personId, long startTime,
			PB_WaPersonReportDetailType type, long endTime, boolean fromRecord, final ResultCallback callback) {
		final PB_WaReportDetailReq req = new PB_WaReportDetailReq.Builder().server_id(serverId).pid(personId)
				.start_time(startTime).end_time(endTime).type(type).from_record(fromRecord).build();
		// Reuses the stat-list response handler, so report details arrive in the same shape as
		// statistics lists.
		call(WA_REPORT_DETAIL, signListRequest(req, callback), callback);
	}

	// ---------------- 绑定手机、恢复 ----------------

	/**
	 * 考勤绑定手机的开关状态（0 关，1 开）
	 */
	public static void getBindPhoneStatus(final StoreCallback<Integer> callback) {
		// The StoreCallback is adapted for errors only; on success it is called directly with the
		// status, which is 0 when absent.
		call(WA_BIND_STATUS, new ProtoRequest<PB_WaBindStatusRsp>() {
			@Override
			public void onResponse(PB_WaBindStatusRsp response) throws IOException {
				callback.onSuccess(intOf(response.status));
			}
		}, storeCallback(callback));
	}

	/**
	 * 恢复一个已删除的考勤组；服务器回送恢复的 server_id
	 */
	public static void restoreRecord(long serverId, final ResultCallback callback) {
		final PB_WaRestoreReq req = new PB_WaRestoreReq.Builder().server_id(serverId).build();
		call(WA_RESTORE, new ProtoRequest<PB_WaRestoreReq>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaRestoreReq response) throws IOException {
				// Success carries no data; the reply body is not read.
				CallbackUtils.successNoDataCallback(callback);
			}
		}, callback);
	}

	// ---------------- 考勤组 ----------------

	/**
	 * 本地缓存的考勤组，按 id 从 lastId 之后取 count 个；list 为 AttendanceItem
	 */
	public static void loadLocalItems(final long lastId, final int count, final ResultCallback callback) {
		// Reads the local cache on its own thread, with no server call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Dao<AttendanceItem, Integer> dao = DaoProvider.getDao(AttendanceItem.class);
					// Takes items with a server id greater than lastId, in ascending order, at
					// most count of them; passing a page's last id gets the next page.
					List<AttendanceItem> items = dao.queryBuilder().orderBy(AttendanceItem.FIELD_SERVER_ID, true)
							.limit((long) count).where().gt(AttendanceItem.FIELD_SERVER_ID, lastId).query();
					listCallback(callback, new ArrayList<AttendanceItem>(items));
				} catch (Exception e) {
					AppLogger.log(TAG, e);
					// Any database or other failure is logged and reported as an SQL error.
					CallbackUtils.sqlExceptionErrorCallback(callback);
				}
			}
		}, "attendance-local").start();
	}

	/**
	 * 从服务器取考勤组（查看或管理用），并存入本地缓存；list 为 AttendanceItem
	 */
	public static AsyncTaskHandle<Void, Void, Void> syncItems(long lastId, int count, SyncMode mode,
			final ResultCallback callback) {
		// The cache flag is true here, so the reply is also written to the local table.
		final ProtoRequest<PB_WaItemsRsp> request = items(new PB_WaItemsReq.Builder().last_id(lastId).count(count)
				.sync_mode(mode.ordinal()).deleted(false).build(), true, callback);
		// Runs on the shared executor and returns the started task to the caller.
		AsyncTaskHandle<Void, Void, Void> task = new AsyncTaskHandle<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				request.send(MODULE, WA_ITEMS, callback);
				return null;
			}
		};
		task.executeOnExecutor(AsyncTaskHandle.DEFAULT_EXECUTOR);
		return task;
	}

	/**
	 * 已删除的考勤组；list 为 AttendanceItem
	 */
	public static void loadDeletedItems(long lastId, int count, final ResultCallback callback) {
		// Deleted groups are fetched with cache false, so they never enter the local table.
		call(WA_ITEMS, items(new PB_WaItemsReq.Builder().last_id(lastId).count(count).deleted(true).build(), false,
				callback), callback);
	}

	/**
	 * 考勤组存下时的设置；没有时为 null
	 */
	public static PB_WaItemSetReq ruleOf(AttendanceItem item) {
		try {
			// The rule bytes hold a saved PB_WaItemSetReq. A parse failure is logged and returns
			// null, like a missing rule.
			return item.rule == null ? null : new Wire().parseFrom(item.rule, PB_WaItemSetReq.class);
		} catch (IOException e) {
			AppLogger.log(TAG, e);
			return null;
		}
	}

	/**
	 * 存一个考勤组（req.server_id 为要修改的考勤组，新建时为空）：地点、部门、每周各天与特殊日期的打卡时间、休息日、考勤 WIFI；服务器回送存下的考勤组
	 */
	public static void saveItem(final PB_WaItemSetReq req, final ResultCallback callback) {
		call(WA_ITEM_SET, new ProtoRequest<PB_WaItem>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaItem response) throws IOException {
				// The returned PB_WaItem is not read; success carries no data.
				CallbackUtils.successNoDataCallback(callback);
			}
		}, callback);
	}

	private static ProtoRequest<PB_WaItemsRsp> items(final PB_WaItemsReq req, final boolean cache,
			final ResultCallback callback) {
		ProtoRequest<PB_WaItemsRsp> request = new ProtoRequest<PB_WaItemsRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaItemsRsp response) throws IOException {
				// Absent numbers and an absent mode become 0, and the rule is kept as raw bytes
				// for ruleOf.
				ArrayList<AttendanceItem> list = new ArrayList<AttendanceItem>();
				if (response.items != null) {
					for (PB_WaItem p : response.items) {
						AttendanceItem item = new AttendanceItem();
						item.serverId = longOf(p.server_id);
						item.name = p.name;
						item.mode = p.mode == null ? 0 : p.mode.ordinal();
						item.memberCount = intOf(p.member_count);
						item.updateTime = longOf(p.update_time);
						item.rule = p.rule == null ? null : p.rule.toByteArray();
						list.add(item);
					}
				}
				// When caching, each item takes the local id of the row with the same server id,
				// so createOrUpdate updates that row instead of adding a duplicate.
				if (cache) {
					try {
						Dao<AttendanceItem, Integer> dao = DaoProvider.getDao(AttendanceItem.class);
						for (AttendanceItem item : list) {
							AttendanceItem old = dao.queryBuilder().where()
									.eq(AttendanceItem.FIELD_SERVER_ID, item.serverId).queryForFirst();
							if (old != null) {
								item.id = old.id;
							}
							dao.createOrUpdate(item);
						}
					} catch (java.sql.SQLException e) {
						AppLogger.log(TAG, e);
					}
				}
				listCallback(callback, list);
			}
		};
		return request;
	}

	// ---------------- 转换 ----------------

	public static ArrayList<WorkAttendanceSumSignResponse> toSigns(List<PB_WaSignRecord> records) {
		// Null input gives an empty list, and order is kept.
		ArrayList<WorkAttendanceSumSignResponse> list = new ArrayList<WorkAttendanceSumSignResponse>();
		if (records != null) {
			for (PB_WaSignRecord r : records) {
				list.add(toSign(r));
			}
		}
		return list;
	}

	/**
	 * Converts one server record field by field. Absent numbers become 0, except extraFlag, which
	 * stays -1.
	 */
	public static WorkAttendanceSumSignResponse toSign(PB_WaSignRecord r) {
		WorkAttendanceSumSignResponse s = new WorkAttendanceSumSignResponse();
		s.serverId = longOf(r.server_id);
		s.orderId = longOf(r.order_id);
		s.pid = longOf(r.pid);
		// Contacts are looked up only for positive pids.
		s.contact = s.pid > 0 ? ContactService.getContact(s.pid) : null;
		s.signTime = longOf(r.sign_time);
		s.stdTime = longOf(r.std_time);
		// workType is the PB_WaType ordinal, or 0 when absent.
		s.workType = r.wa_type == null ? 0 : r.wa_type.ordinal();
		s.signIndex = intOf(r.sign_index);
		s.halfDay = intOf(r.half_day);
		s.timeType = r.time_type;
		s.rangeType = r.range_type;
		// bound_type is kept as its enum ordinal, or null when absent, the same encoding
		// AttendanceDetailResult uses.
		s.boundType = r.bound_type == null ? null : Integer.valueOf(r.bound_type.ordinal());
		s.mode = r.mode;
		s.extraFlag = r.extra_flag == null ? -1 : r.extra_flag;
		s.workTime = longOf(r.work_time);
		s.address = r.address;
		s.latitude = r.latitude == null ? 0 : r.latitude;
		s.longitude = r.longitude == null ? 0 : r.longitude;
		s.originalAddress = r.original_address;
		s.locType = intOf(r.loc_type);
		// The protobuf out type maps to OutsideType by ordinal, so both enums must list their
		// values in the same order.
		s.outsideType = r.out_type == null ? null : OutsideType.values()[r.out_type.ordinal()];
		s.reason = r.reason;
		s.attachments = r.attachments;
		// Each convertible attachment is stored as JSON; attachments without typeinfo or value are
		// skipped.
		s.pictureJsons = new ArrayList<String>();
		if (r.attachments != null) {
			for (com.garsadex.pocket.protobuf.PB_Attachment a : r.attachments) {
				com.garsadex.pocket.workattendance.pojo.WrkAttAttachment w =
						com.garsadex.pocket.workattendance.pojo.WrkAttAttachment.fromPbAttachment(a);
				if (w != null) {
					s.pictureJsons.add(new Gson().toJson(w));
				}
			}
		}
		s.positionId = longOf(r.position_id);
		s.stdLocation = r.std_location;
		// A missed sign gets serverId -1 and a nested unSign that carries only its work type,
		// scheduled time and index.
		if (Boolean.TRUE.equals(r.unsigned)) {
			s.serverId = -1;
			WorkAttendanceSumSignResponse unSign = new WorkAttendanceSumSignResponse();
			unSign.workType = s.workType;
			unSign.stdTime = s.stdTime;
			unSign.signIndex = s.signIndex;
			s.unSign = unSign;
		}
		return s;
	}

	public static WaPosition toPosition(PB_WaPosition p) {
		if (p == null) {
			return null;
		}
		WaPosition w = new WaPosition();
		w.serverId = longOf(p.server_id);
		// Absent coordinates become 0.0, and an absent radius becomes 0.
		w.latitude = p.latitude == null ? 0 : p.latitude;
		w.longitude = p.longitude == null ? 0 : p.longitude;
		w.address = p.address;
		w.radius = intOf(p.radius);
		return w;
	}

	public static ArrayList<WaPosition> toPositions(List<PB_WaPosition> list) {
		ArrayList<WaPosition> out = new ArrayList<WaPosition>();
		if (list != null) {
			for (PB_WaPosition p : list) {
				out.add(toPosition(p));
			}
		}
		return out;
	}

	/**
	 * 考勤组的考勤 WIFI，都为已选
	 */
	public static ArrayList<WifiInfo> toWifis(List<PB_WaWifi> list) {
		ArrayList<WifiInfo> out = new ArrayList<WifiInfo>();
		if (list != null) {
			for (PB_WaWifi p : list) {
				WifiInfo w = new WifiInfo();
				w.ssid = p.ssid;
				w.bssid = p.bssid;
				w.isSelected = true;
				out.add(w);
			}
		}
		return out;
	}

	public static AttendanceDayInfo toDayInfo(PB_WaGetDayRsp day) {
		AttendanceDayInfo info = new AttendanceDayInfo();
		info.mode = day.mode;
		// The status list is the same list object as in the reply.
		info.dateStatusList = day.date_status;
		// location is null when the reply has none; extra positions default to empty.
		info.location = toPosition(day.location);
		info.moreAddressList = toPositions(day.more_positions);
		return info;
	}

	public static PersonReportTypeData toTypeData(PB_WaReportTypeData p) {
		PersonReportTypeData d = new PersonReportTypeData();
		// Every absent number becomes 0.
		d.type = intOf(p.type);
		d.subType = intOf(p.sub_type);
		d.count = intOf(p.count);
		d.period = intOf(p.period);
		d.startTime = longOf(p.start_time);
		d.endTime = longOf(p.end_time);
		return d;
	}

	static WaPersonReportRsp toReport(PB_WaPersonReport p) {
		WaPersonReportRsp r = new WaPersonReportRsp();
		r.personId = longOf(p.pid);
		// Looks up the contact for every pid, including 0.
		r.contact = ContactService.getContact(r.personId);
		r.abnormalCount = intOf(p.abnormal_count);
		r.periodMode = intOf(p.period_mode);
		r.subReports = new ArrayList<WaPersonReportSubsRsp>();
		// Periods and their type data keep the server's order; absent lists become empty.
		if (p.subs != null) {
			for (PB_WaPersonReportSub sub : p.subs) {
				WaPersonReportSubsRsp s = new WaPersonReportSubsRsp();
				s.period = intOf(sub.period);
				s.typeDataList = new ArrayList<PersonReportTypeData>();
				if (sub.type_data != null) {
					for (PB_WaReportTypeData t : sub.type_data) {
						s.typeDataList.add(toTypeData(t));
					}
				}
				r.subReports.add(s);
			}
		}
		return r;
	}

	static int intOf(Integer v) {
		// Maps an absent protobuf field to 0, so a missing number never unboxes into a
		// NullPointerException.
		return v == null ? 0 : v;
	}

	static long longOf(Long v) {
		return v == null ? 0L : v;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static <T> void listCallback(ResultCallback callback, List<T> list) {
		// A null callback is ignored.
		if (callback == null) {
			return;
		}
		// Only list and empty are set on the result; no error fields are set.
		ResultCallback.CallbackResult<T> r = new ResultCallback.CallbackResult<T>();
		r.list = list;
		// empty is true for both a null and an empty list, so callers can check one flag.
		r.empty = list == null || list.isEmpty();
		callback.onResult(r);
	}

	/**
	 * 把失败回调转给 StoreCallback
	 */
	public static ResultCallback storeCallback(final StoreCallback<?> callback) {
		return new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// Only errors are forwarded; success results given to this adapter are dropped,
				// because the request handlers call the StoreCallback directly.
				if (result.isError) {
					callback.onError(result.errorCode, result.message);
				}
			}
		};
	}

	/**
	 * 在工作线程上发送请求
	 */
	static void call(final int action, final ProtoRequest<?> request, final ResultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An exception thrown while sending is logged and turned into an error callback,
				// so the failure reaches the caller instead of only ending the thread.
				try {
					request.send(MODULE, action, callback);
				} catch (Exception e) {
					AppLogger.log(TAG, e);
					CallbackUtils.exceptionCallback(callback);
				}
			}
		}, "attendance-" + (action & 0xFFFF)).start();
	}
}
