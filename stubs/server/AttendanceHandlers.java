package server;

import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaGetDayReq;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaMode;
import com.garsadex.pocket.protobuf.PB_WaSignRecord;
import com.garsadex.pocket.protobuf.PB_WaSignReq;
import com.garsadex.pocket.protobuf.PB_WaSignRsp;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaStatus;
import com.garsadex.pocket.protobuf.PB_WaTimePoint;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.squareup.wire.Wire;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the backend server: attendance (module 31), the sign-in and the day's rule and signs.
 * One attendance group (id 1, 09:00-18:00 in UTC+8, every day) holds every user; the signs are kept
 * in memory. A begin-work sign after 09:00 counts as late, an end-work sign before 18:00 as early.
 */
public class AttendanceHandlers {

	static final int MODULE = 31;
	static final int WA_SIGN = (MODULE << 16) | 2;
	static final int WA_GET_DAY = (MODULE << 16) | 3;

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
