/*
 * Runs the user's own attendance requests. Each public method builds a protobuf request, and send
 * starts a new thread that sends it with the module and action codes from AttendanceRecordUtils.
 * Each response handler converts the reply with AttendanceRecordUtils helpers and calls onSuccess
 * directly. Errors reach onError through the adapter from AttendanceRecordUtils.storeCallback.
 * loadDay also writes shared state before answering: the stored group id, the local day record and
 * the day type.
 */
package com.garsadex.pocket.workattendance.service;

import com.garsadex.pocket.protobuf.PB_WaGetDayReq;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaHisDate;
import com.garsadex.pocket.protobuf.PB_WaMonthSummary;
import com.garsadex.pocket.protobuf.PB_WaMonthSummaryReq;
import com.garsadex.pocket.protobuf.PB_WaMonthSummaryRsp;
import com.garsadex.pocket.protobuf.PB_WaMyHisDatesReq;
import com.garsadex.pocket.protobuf.PB_WaMyHisDatesRsp;
import com.garsadex.pocket.protobuf.PB_WaReportTypeData;
import com.garsadex.pocket.protobuf.PB_WaSignReq;
import com.garsadex.pocket.protobuf.PB_WaSignRsp;
import com.garsadex.pocket.protobuf.PB_WaStdPositionReq;
import com.garsadex.pocket.protobuf.PB_WaStdPositionRsp;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.garsadex.pocket.workattendance.helper.AttendanceSettings;
import com.garsadex.pocket.workattendance.net.PersonReportTypeData;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.MyHisDate;
import com.garsadex.pocket.workattendance.pojo.PersonMonthSummary;
import com.garsadex.pocket.workattendance.pojo.WaDetailData;
import com.garsadex.pocket.workattendance.pojo.WaGetStdPosition;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.squareup.wire.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的考勤：签到、当天规则、历史与汇总（结果交给 StoreCallback，在工作线程上）
 */
public class AttendanceApi {

	/**
	 * 签到或签退；data 为这次签到的记录
	 */
	public static void sign(PB_WaSignReq request, final StoreCallback<WorkAttendanceSumSignResponse> callback) {
		// A local final copy so the anonymous request can capture it.
		final PB_WaSignReq req = request;
		send(AttendanceRecordUtils.WA_SIGN, new ProtoRequest<PB_WaSignRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaSignRsp response) throws IOException {
				// A reply without a record yields null rather than an empty object.
				callback.onSuccess(response.record == null ? null : AttendanceRecordUtils.toSign(response.record));
			}
		}, callback);
	}

	/**
	 * 我某天的考勤规则与签到；serverId 为 0 时取我所在的考勤组。也更新本地记录与所在考勤组
	 */
	public static void loadDay(long serverId, final long date, final StoreCallback<PB_WaGetDayRsp> callback) {
		final PB_WaGetDayReq req = new PB_WaGetDayReq.Builder().server_id(serverId).date(date).build();
		send(AttendanceRecordUtils.WA_GET_DAY, new ProtoRequest<PB_WaGetDayRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaGetDayRsp response) throws IOException {
				// Reduces the requested date to its day start, so the local row is keyed the same
				// way findByDay looks it up.
				long day = DateUtils.getDayStartMillis(DateUtils.getDay(date));
				// Stores the group the server answered for, or 0 when absent. This happens before
				// the callback, so the caller already sees the updated id.
				AttendanceSettings.setAttendServerId(response.server_id == null ? 0L : response.server_id);
				AttendanceRecordUtils.saveDayRecord(day, response);
				// Records how many time points the day has; saveDayType applies the threshold.
				AttendanceUtils.saveDayType(response.date_status == null ? 0 : response.date_status.size());
				callback.onSuccess(response);
			}
		}, callback);
	}

	/**
	 * 我某天的考勤详情（历史中的一天）
	 */
	public static void loadSignDetail(long serverId, long date, long lastUpdateSignTime,
			final StoreCallback<WaDetailData> callback) {
		final PB_WaGetDayReq req = new PB_WaGetDayReq.Builder().server_id(serverId).date(date)
				.last_update(lastUpdateSignTime).build();
		send(AttendanceRecordUtils.WA_GET_DAY, new ProtoRequest<PB_WaGetDayRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaGetDayRsp response) throws IOException {
				WaDetailData data = new WaDetailData();
				// Converts only; unlike loadDay, it leaves the local record and the stored
				// settings untouched.
				data.dayInfo = AttendanceRecordUtils.toDayInfo(response);
				data.signList = AttendanceRecordUtils.toSigns(response.signs);
				callback.onSuccess(data);
			}
		}, callback);
	}

	/**
	 * 我有考勤的日期，从 lastId（日期）之前往前取 count 天
	 */
	public static void loadMyHisDates(long lastId, int count, final StoreCallback<List<MyHisDate>> callback) {
		final PB_WaMyHisDatesReq req = new PB_WaMyHisDatesReq.Builder().last_id(lastId).count(count).build();
		send(AttendanceRecordUtils.WA_MY_HIS_DATES, new ProtoRequest<PB_WaMyHisDatesRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaMyHisDatesRsp response) throws IOException {
				// Always returns a list, empty when the server sends none; an absent date or group
				// id becomes 0.
				List<MyHisDate> list = new ArrayList<MyHisDate>();
				if (response.dates != null) {
					for (PB_WaHisDate d : response.dates) {
						MyHisDate h = new MyHisDate();
						h.date = d.date == null ? 0 : d.date;
						h.serverId = d.server_id == null ? 0 : d.server_id;
						list.add(h);
					}
				}
				callback.onSuccess(list);
			}
		}, callback);
	}

	/**
	 * 这些人在 date 所在月的考勤汇总
	 */
	public static void loadMonthSummaries(List<Long> pids, long date,
			final StoreCallback<List<PersonMonthSummary>> callback) {
		final PB_WaMonthSummaryReq req = new PB_WaMonthSummaryReq.Builder().pids(pids).date(date).build();
		send(AttendanceRecordUtils.WA_MONTH_SUMMARY, new ProtoRequest<PB_WaMonthSummaryRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaMonthSummaryRsp response) throws IOException {
				// Summaries keep the server's order. Absent counts become 0, and every list is
				// non-null even when the server omitted it.
				List<PersonMonthSummary> list = new ArrayList<PersonMonthSummary>();
				if (response.summaries != null) {
					for (PB_WaMonthSummary m : response.summaries) {
						PersonMonthSummary s = new PersonMonthSummary();
						s.normalCount = m.normal_count == null ? 0 : m.normal_count;
						s.reportList = new ArrayList<PersonReportTypeData>();
						if (m.reports != null) {
							for (PB_WaReportTypeData t : m.reports) {
								s.reportList.add(AttendanceRecordUtils.toTypeData(t));
							}
						}
						// Signs and missed signs both go through toSigns, which marks missed ones
						// with serverId -1 and a nested unSign.
						s.signList = AttendanceRecordUtils.toSigns(m.signs);
						s.unSignList = AttendanceRecordUtils.toSigns(m.unsigns);
						list.add(s);
					}
				}
				callback.onSuccess(list);
			}
		}, callback);
	}

	/**
	 * 标准考勤地点（id 为人或地点，type 为上下班或时段）
	 */
	public static void getStdPosition(long id, int type, final StoreCallback<WaGetStdPosition> callback) {
		final PB_WaStdPositionReq req = new PB_WaStdPositionReq.Builder().id(id).type(type).build();
		send(AttendanceRecordUtils.WA_STD_POSITION, new ProtoRequest<PB_WaStdPositionRsp>() {
			@Override
			public Message buildRequest() {
				return req;
			}

			@Override
			public void onResponse(PB_WaStdPositionRsp response) throws IOException {
				// No standard position produces onSuccess(null), not an error, so callers must
				// check for null.
				if (response.std_position == null) {
					callback.onSuccess(null);
					return;
				}
				WaGetStdPosition p = new WaGetStdPosition();
				p.stdPosition = AttendanceRecordUtils.toPosition(response.std_position);
				// Extra positions default to an empty list.
				p.positions = AttendanceRecordUtils.toPositions(response.positions);
				callback.onSuccess(p);
			}
		}, callback);
	}

	/**
	 * Starts a new thread for each call, so two calls can finish in either order. On success,
	 * onResponse calls the StoreCallback itself; the storeCallback adapter only forwards errors.
	 */
	private static void send(final int action, final ProtoRequest<?> request, final StoreCallback<?> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				request.send(AttendanceRecordUtils.MODULE, action, AttendanceRecordUtils.storeCallback(callback));
			}
		}, "attendance-api").start();
	}
}
