package com.garsadex.pocket.workattendance.util;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.protobuf.PB_WaSignReasonReq;
import com.garsadex.pocket.protobuf.PB_WaSignReasonRsp;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.garsadex.pocket.workattendance.dao.TwiceAttendDao;
import com.garsadex.pocket.workattendance.model.AttendResultInfo;
import com.garsadex.pocket.workattendance.pojo.TwiceAttendItem;
import com.squareup.wire.Message;

import java.io.IOException;
import java.text.ParseException;

/**
 * 考勤记录：本地记录的查询，以及与服务器的考勤请求（模块 31）。
 * 请求在工作线程上发送，回调也在工作线程上。
 */
public class AttendanceRecordUtils {

	/** 考勤模块号 */
	public static final short MODULE = 31;

	public static final int WA_SIGN_REASON = ActionCodes.build(MODULE, 1);

	private static final String TAG = "AttendanceRecordUtils";

	/**
	 * 某天（0 点毫秒数）的本地考勤记录，没有时为 null
	 */
	public static AttendResultInfo findByDay(long dayStart) {
		try {
			TwiceAttendItem item = new TwiceAttendDao().queryByDay(dayStart);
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
		return findByDay(DateUtils.getDayStartMillis(DateUtils.getDay(DateUtils.parse(date))));
	}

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
				markReasonGiven(DateUtils.getDayStartMillis(DateUtils.getDay(signTime)));
				CallbackUtils.successCallback(callback, response);
			}
		}, callback);
	}

	private static void markReasonGiven(long dayStart) {
		try {
			TwiceAttendDao dao = new TwiceAttendDao();
			TwiceAttendItem item = dao.queryByDay(dayStart);
			if (item != null && item.status == TwiceAttendItem.AttendResultStatue.WA_AUTO_SIGN_EXCEPTION_NO_REASON) {
				item.status = TwiceAttendItem.AttendResultStatue.WA_SIGN_EXCEPTION;
				dao.save(item);
			}
		} catch (Exception e) {
			AppLogger.log(TAG, e);
		}
	}

	/**
	 * 在工作线程上发送请求
	 */
	static void call(final int action, final ProtoRequest<?> request, final ResultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					request.send(MODULE, action, callback);
				} catch (Exception e) {
					AppLogger.log(TAG, e);
					CallbackUtils.exceptionCallback(callback);
				}
			}
		}, "attendance-" + ActionCodes.moduleOf(action)).start();
	}
}
