package server;

import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaGetDayReq;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaHisDate;
import com.garsadex.pocket.protobuf.PB_WaMode;
import com.garsadex.pocket.protobuf.PB_WaMyHisDatesReq;
import com.garsadex.pocket.protobuf.PB_WaMyHisDatesRsp;
import com.garsadex.pocket.protobuf.PB_WaRecordDatesReq;
import com.garsadex.pocket.protobuf.PB_WaRecordDatesRsp;
import com.garsadex.pocket.protobuf.PB_WaSignReasonReq;
import com.garsadex.pocket.protobuf.PB_WaSignReasonRsp;
import com.garsadex.pocket.protobuf.PB_WaSignRecord;
import com.garsadex.pocket.protobuf.PB_WaSignSettingItem;
import com.garsadex.pocket.protobuf.PB_WaSignSettingReq;
import com.garsadex.pocket.protobuf.PB_WaSignSettingRsp;
import com.garsadex.pocket.protobuf.PB_WaSignSettingSetReq;
import com.garsadex.pocket.protobuf.PB_WaSignReq;
import com.garsadex.pocket.protobuf.PB_WaSignRsp;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaStatus;
import com.garsadex.pocket.protobuf.PB_WaTimePoint;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.squareup.wire.Wire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for the backend server: attendance (module 31), the sign-in, the reason for an abnormal
 * sign, the day's rule and signs, the days I signed on and the days anyone of the group signed on
 * (newest first; no sign is ever deleted, nor is there overtime), and each user's sign reminders (one for begin work, one for end
 * work, off until set) with the auto-sign flag.
 * One attendance group (id 1, 09:00-18:00 in UTC+8, every day) holds every user; the signs are kept
 * in memory. A begin-work sign after 09:00 counts as late, an end-work sign before 18:00 as early.
 */
public class AttendanceHandlers {

	static final int MODULE = 31;
	static final int WA_SIGN_REASON = (MODULE << 16) | 1;
	static final int WA_SIGN = (MODULE << 16) | 2;
	static final int WA_GET_DAY = (MODULE << 16) | 3;
	static final int WA_SIGN_SETTING_GET = (MODULE << 16) | 4;
	static final int WA_SIGN_SETTING_SET = (MODULE << 16) | 5;
	static final int WA_MY_HIS_DATES = (MODULE << 16) | 6;
	static final int WA_RECORD_DATES = (MODULE << 16) | 10;

	static final long GROUP_ID = 1;
	static final String GROUP_NAME = "总部考勤组";
	static final long DAY = 24L * 3600 * 1000;
	/** UTC+8 */
	static final long ZONE = 8L * 3600 * 1000;
	static final long BEGIN = 9L * 3600 * 1000;
	static final long END = 18L * 3600 * 1000;

	private final Wire wire = new Wire();
	private final List<PB_WaSignRecord> signs = new ArrayList<PB_WaSignRecord>();
	private long nextId = 1;
	private final Map<Long, PB_WaSignSettingRsp> settings = new HashMap<Long, PB_WaSignSettingRsp>();

	static long dayStart(long t) {
		return Math.floorDiv(t + ZONE, DAY) * DAY - ZONE;
	}

	static void register(MoaServer server) {
		final AttendanceHandlers h = new AttendanceHandlers();
		server.register(WA_SIGN, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.sign(s.pid, h.wire.parseFrom(body, PB_WaSignReq.class)).toByteArray();
			}
		});
		server.register(WA_SIGN_REASON, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.reason(s.pid, h.wire.parseFrom(body, PB_WaSignReasonReq.class)).toByteArray();
			}
		});
		server.register(WA_SIGN_SETTING_GET, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				h.wire.parseFrom(body, PB_WaSignSettingReq.class);
				return h.settings(s.pid).toByteArray();
			}
		});
		server.register(WA_SIGN_SETTING_SET, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.saveSettings(s.pid, h.wire.parseFrom(body, PB_WaSignSettingSetReq.class)).toByteArray();
			}
		});
		server.register(WA_MY_HIS_DATES, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.hisDates(s.pid, h.wire.parseFrom(body, PB_WaMyHisDatesReq.class)).toByteArray();
			}
		});
		server.register(WA_RECORD_DATES, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.recordDates(h.wire.parseFrom(body, PB_WaRecordDatesReq.class)).toByteArray();
			}
		});
		server.register(WA_GET_DAY, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.day(s.pid, h.wire.parseFrom(body, PB_WaGetDayReq.class)).toByteArray();
			}
		});
	}

	synchronized PB_WaSignRsp sign(long pid, PB_WaSignReq req) {
		long now = System.currentTimeMillis();
		PB_WaType type = req.wa_type == null ? PB_WaType.WA_BEGIN_WORK : req.wa_type;
		long std = dayStart(now) + (type == PB_WaType.WA_BEGIN_WORK ? BEGIN : END);
		PB_WaSignTimeType timeType = PB_WaSignTimeType.WA_TIME_ON;
		if (type == PB_WaType.WA_BEGIN_WORK && now > std) {
			timeType = PB_WaSignTimeType.WA_TIME_LATE;
		} else if (type == PB_WaType.WA_END_WORK && now < std) {
			timeType = PB_WaSignTimeType.WA_TIME_EARLY;
		}
		long id = nextId++;
		PB_WaSignRecord r = new PB_WaSignRecord.Builder().server_id(GROUP_ID).pid(pid).sign_time(now).std_time(std)
				.wa_type(type).sign_index(req.sign_index == null ? 0 : req.sign_index).time_type(timeType)
				.mode(PB_WaMode.WA_NORMAL).address(req.address).latitude(req.latitude).longitude(req.longitude)
				.order_id(id).unsigned(false).build();
		signs.add(r);
		return new PB_WaSignRsp.Builder().record(r).build();
	}

	/** The days before last_id (a day start; 0 for the newest) that I signed on, count at most. */
	synchronized PB_WaMyHisDatesRsp hisDates(long pid, PB_WaMyHisDatesReq req) {
		TreeSet<Long> days = new TreeSet<Long>();
		for (PB_WaSignRecord r : signs) {
			if (r.pid == pid) {
				days.add(dayStart(r.sign_time));
			}
		}
		long last = req.last_id == null ? 0 : req.last_id;
		int count = req.count == null || req.count <= 0 ? 15 : req.count;
		List<PB_WaHisDate> dates = new ArrayList<PB_WaHisDate>();
		for (Long day : days.descendingSet()) {
			if ((last <= 0 || day < last) && dates.size() < count) {
				dates.add(new PB_WaHisDate.Builder().date(day).server_id(GROUP_ID).build());
			}
		}
		return new PB_WaMyHisDatesRsp.Builder().dates(dates).build();
	}

	synchronized PB_WaRecordDatesRsp recordDates(PB_WaRecordDatesReq req) {
		List<Long> dates = new ArrayList<Long>();
		if (!Boolean.TRUE.equals(req.deleted) && (req.server_id == null || req.server_id == GROUP_ID)) {
			TreeSet<Long> days = new TreeSet<Long>();
			for (PB_WaSignRecord r : signs) {
				days.add(dayStart(r.sign_time));
			}
			long last = req.last_date == null ? 0 : req.last_date;
			int count = req.count == null || req.count <= 0 ? 15 : req.count;
			for (Long day : days.descendingSet()) {
				if ((last <= 0 || day < last) && dates.size() < count) {
					dates.add(day);
				}
			}
		}
		return new PB_WaRecordDatesRsp.Builder().dates(dates).over_time_dates(new ArrayList<Long>()).build();
	}

	synchronized PB_WaSignSettingRsp settings(long pid) {
		PB_WaSignSettingRsp rsp = settings.get(pid);
		if (rsp == null) {
			List<PB_WaSignSettingItem> items = new ArrayList<PB_WaSignSettingItem>();
			for (PB_WaType type : new PB_WaType[] { PB_WaType.WA_BEGIN_WORK, PB_WaType.WA_END_WORK }) {
				items.add(new PB_WaSignSettingItem.Builder().type(type.ordinal()).enabled(false).begin_value(10)
						.end_value(0).sign_mode(0).build());
			}
			rsp = new PB_WaSignSettingRsp.Builder().auto_sign(false).items(items).build();
		}
		return rsp;
	}

	synchronized PB_WaSignSettingRsp saveSettings(long pid, PB_WaSignSettingSetReq req) {
		PB_WaSignSettingRsp rsp = new PB_WaSignSettingRsp.Builder().auto_sign(Boolean.TRUE.equals(req.auto_sign))
				.items(req.items == null ? settings(pid).items : req.items).build();
		settings.put(pid, rsp);
		return rsp;
	}

	/** Keeps the reason (and outside type) on my sign with that order id. */
	synchronized PB_WaSignReasonRsp reason(long pid, PB_WaSignReasonReq req) throws ServerError {
		for (int i = 0; i < signs.size(); i++) {
			PB_WaSignRecord r = signs.get(i);
			if (r.pid == pid && r.order_id.equals(req.orderId)) {
				signs.set(i, new PB_WaSignRecord.Builder().server_id(r.server_id).pid(r.pid).sign_time(r.sign_time)
						.std_time(r.std_time).wa_type(r.wa_type).sign_index(r.sign_index).time_type(r.time_type)
						.mode(r.mode).address(r.address).latitude(r.latitude).longitude(r.longitude)
						.order_id(r.order_id).unsigned(r.unsigned).reason(req.reason).out_type(req.outType).build());
				return new PB_WaSignReasonRsp.Builder().orderId(r.order_id).build();
			}
		}
		throw new ServerError(ErrorCodes.ITEM_NOT_FOUND);
	}

	synchronized PB_WaGetDayRsp day(long pid, PB_WaGetDayReq req) {
		long day = dayStart(req.date == null ? System.currentTimeMillis() : req.date);
		List<PB_WaDateStatus> points = new ArrayList<PB_WaDateStatus>();
		points.add(new PB_WaDateStatus.Builder().type(PB_WaType.WA_BEGIN_WORK).index(0).status(PB_WaStatus.WA_ENABLE)
				.time(new PB_WaTimePoint.Builder().late_time(day + BEGIN).build()).build());
		points.add(new PB_WaDateStatus.Builder().type(PB_WaType.WA_END_WORK).index(0).status(PB_WaStatus.WA_ENABLE)
				.time(new PB_WaTimePoint.Builder().late_time(day + END).build()).build());
		List<PB_WaSignRecord> mine = new ArrayList<PB_WaSignRecord>();
		for (PB_WaSignRecord r : signs) {
			if (r.pid == pid && dayStart(r.sign_time) == day) {
				mine.add(r);
			}
		}
		return new PB_WaGetDayRsp.Builder().server_id(GROUP_ID).group_name(GROUP_NAME).mode(PB_WaMode.WA_NORMAL)
				.date_status(points).signs(mine).build();
	}
}
