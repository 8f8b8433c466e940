package server;

import com.garsadex.pocket.protobuf.PB_WaBindStatusRsp;
import com.garsadex.pocket.protobuf.PB_WaDateStatus;
import com.garsadex.pocket.protobuf.PB_WaDayStatRsp;
import com.garsadex.pocket.protobuf.PB_WaExtraDetail;
import com.garsadex.pocket.protobuf.PB_WaExtraDetailsReq;
import com.garsadex.pocket.protobuf.PB_WaExtraDetailsRsp;
import com.garsadex.pocket.protobuf.PB_WaDayTimes;
import com.garsadex.pocket.protobuf.PB_WaItem;
import com.garsadex.pocket.protobuf.PB_WaItemSetReq;
import com.garsadex.pocket.protobuf.PB_WaWifi;
import com.garsadex.pocket.protobuf.PB_WaItemsReq;
import com.garsadex.pocket.protobuf.PB_WaItemsRsp;
import com.garsadex.pocket.protobuf.PB_WaMonthSummary;
import com.garsadex.pocket.protobuf.PB_WaMonthSummaryReq;
import com.garsadex.pocket.protobuf.PB_WaMonthSummaryRsp;
import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.protobuf.PB_WaOutsideStatsReq;
import com.garsadex.pocket.protobuf.PB_WaOutsideStatsRsp;
import com.garsadex.pocket.protobuf.PB_WaOverTimeStatReq;
import com.garsadex.pocket.protobuf.PB_WaOverTimeStatRsp;
import com.garsadex.pocket.protobuf.PB_WaPersonReport;
import com.garsadex.pocket.protobuf.PB_WaPersonReportDetailType;
import com.garsadex.pocket.protobuf.PB_WaPersonReportReq;
import com.garsadex.pocket.protobuf.PB_WaPersonReportRsp;
import com.garsadex.pocket.protobuf.PB_WaPersonReportSub;
import com.garsadex.pocket.protobuf.PB_WaPosition;
import com.garsadex.pocket.protobuf.PB_WaRecordDetailReq;
import com.garsadex.pocket.protobuf.PB_WaRecordDetailRsp;
import com.garsadex.pocket.protobuf.PB_WaReportDetailReq;
import com.garsadex.pocket.protobuf.PB_WaReportTypeData;
import com.garsadex.pocket.protobuf.PB_WaRestoreReq;
import com.garsadex.pocket.protobuf.PB_WaSignBoundType;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaStatListReq;
import com.garsadex.pocket.protobuf.PB_WaStatListRsp;
import com.garsadex.pocket.protobuf.PB_WaStatOrderType;
import com.garsadex.pocket.protobuf.PB_WaStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaExtraStatSignKey;
import com.garsadex.pocket.protobuf.PB_WaStdPositionReq;
import com.garsadex.pocket.protobuf.PB_WaStdPositionRsp;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend server: attendance (module 31), the sign-in, the reason for an abnormal
 * sign, the day's rule and signs, the days I signed on and the days anyone of a group signed on
 * (newest first; no sign is ever deleted), each user's sign reminders (one for begin work, one for end
 * work, off until set) with the auto-sign flag, and what the group's admin reads from the signs: the
 * day's statistic lists, outside and overtime counts, month summaries and reports, one sign's detail.
 * Groups: 1, the normal group (09:00-18:00 in the machine's zone, every day), and 2, an overtime group
 * (mode WA_EXTRA: each sign there is overtime, never late or early), both of every user whose department has
 * no saved group; 3 is a group the admin deleted, which can be restored. These share one standard
 * place. The admin saves further
 * groups, each for its departments (a department is in one such group; the other users stay in group
 * 1), with its own place, each weekday's two or four sign times, special days with their own times,
 * days off and Wi-Fi, and changes them later (the list hands each group's rule to the phone). A sign is
 * judged by the signer's group: within its place's radius, or made on one of its Wi-Fis, it is in range,
 * else outside; a begin-work sign after its time counts as late, an end-work sign before its time as
 * early. The signs are kept in memory. Missed signs count from the day the server
 * started (the groups' creation) up to yesterday. List answers carry result 0, so an empty list still
 * has a body (the app takes an empty answer for an error).
 */
public class AttendanceHandlers {

	static final int MODULE = 31;
	static final int WA_SIGN_REASON = (MODULE << 16) | 1;
	static final int WA_SIGN = (MODULE << 16) | 2;
	static final int WA_GET_DAY = (MODULE << 16) | 3;
	static final int WA_SIGN_SETTING_GET = (MODULE << 16) | 4;
	static final int WA_SIGN_SETTING_SET = (MODULE << 16) | 5;
	static final int WA_MY_HIS_DATES = (MODULE << 16) | 6;
	static final int WA_DAY_STAT = (MODULE << 16) | 7;
	static final int WA_MONTH_SUMMARY = (MODULE << 16) | 8;
	static final int WA_STD_POSITION = (MODULE << 16) | 9;
	static final int WA_RECORD_DATES = (MODULE << 16) | 10;
	static final int WA_STAT_LIST = (MODULE << 16) | 11;
	static final int WA_OUTSIDE_STATS = (MODULE << 16) | 12;
	static final int WA_OVERTIME_STAT = (MODULE << 16) | 13;
	static final int WA_EXTRA_DETAILS = (MODULE << 16) | 14;
	static final int WA_PERSON_REPORTS = (MODULE << 16) | 16;
	static final int WA_REPORT_DETAIL = (MODULE << 16) | 17;
	static final int WA_RECORD_DETAIL = (MODULE << 16) | 18;
	static final int WA_BIND_STATUS = (MODULE << 16) | 20;
	static final int WA_RESTORE = (MODULE << 16) | 21;
	static final int WA_ITEMS = (MODULE << 16) | 22;
	static final int WA_ITEM_SET = (MODULE << 16) | 23;

	static final long GROUP_ID = 1;
	static final String GROUP_NAME = "总部考勤组";
	static final long DAY = 24L * 3600 * 1000;
	static final long BEGIN = 9L * 3600 * 1000;
	static final long END = 18L * 3600 * 1000;
	/** The first groups' rule: their place, no departments, 09:00 and 18:00 each day of the week. */
	static final PB_WaItemSetReq RULE;
	static final long EXTRA_GROUP_ID = 2;
	/** The groups' standard place (the stand-in location's default point) and its radius in metres. */
	static final PB_WaPosition PLACE = new PB_WaPosition.Builder().server_id(1L).latitude(22.543099)
			.longitude(113.946506).address("广东省深圳市南山区科苑路").radius(500).build();
	/** Report types of a sign, as the summary and report screens count them. */
	static final int LATE = 0, EARLY = 1, OUT = 2, BEGIN_MISSED = 3, END_MISSED = 4, EXTRA = 5, UNBOUND = 7;

	static {
		List<PB_WaDayTimes> weeks = new ArrayList<PB_WaDayTimes>();
		for (int weekday = 0; weekday < 7; weekday++) {
			weeks.add(new PB_WaDayTimes.Builder().weekday(weekday).times(java.util.Arrays.asList("09:00", "18:00")).build());
		}
		RULE = new PB_WaItemSetReq.Builder().position(PLACE).group_ids(new ArrayList<Long>()).weeks(weeks)
				.special_days(new ArrayList<PB_WaDayTimes>()).exclude_dates(new ArrayList<Long>())
				.wifis(new ArrayList<PB_WaWifi>()).build();
	}

	static class Group {
		final long id;
		final String name;
		final PB_WaMode mode;
		boolean deleted;
		long updateTime;
		/** What it was saved with (the first groups: RULE). */
		PB_WaItemSetReq rule = RULE;

		Group(long id, String name, PB_WaMode mode, boolean deleted) {
			this.id = id;
			this.name = name;
			this.mode = mode;
			this.deleted = deleted;
		}
	}

	private static final Map<MoaServer, AttendanceHandlers> instances = new WeakHashMap<MoaServer, AttendanceHandlers>();
	private final Wire wire = new Wire();
	private final List<PB_WaSignRecord> signs = new ArrayList<PB_WaSignRecord>();
	private long nextId = 1;
	private final Map<Long, PB_WaSignSettingRsp> settings = new HashMap<Long, PB_WaSignSettingRsp>();
	/** Each user's bound phone: the one he first signed from while the bind-phone rule was on. */
	private final Map<Long, String> boundPhones = new HashMap<Long, String>();
	private final List<ServerState.User> users;
	private final List<ServerState.Department> departments;
	private final Map<Long, Group> groups = new HashMap<Long, Group>();
	/** The day the groups were created. */
	private long createdDay = dayStart(System.currentTimeMillis());

	AttendanceHandlers(ServerState state) {
		users = state.seed.users;
		departments = state.seed.departments;
		long now = System.currentTimeMillis();
		for (Group g : new Group[] { new Group(GROUP_ID, GROUP_NAME, PB_WaMode.WA_NORMAL, false),
				new Group(EXTRA_GROUP_ID, "加班考勤组", PB_WaMode.WA_EXTRA, false),
				new Group(3, "旧考勤组", PB_WaMode.WA_NORMAL, true) }) {
			g.updateTime = now;
			groups.put(g.id, g);
		}
	}

	/** The start of the day holding t, in this machine's zone (the company's, as the phone's). */
	static long dayStart(long t) {
		long zone = TimeZone.getDefault().getOffset(t);
		return Math.floorDiv(t + zone, DAY) * DAY - zone;
	}

	/** The attendance data of a server, as register made it. */
	public static synchronized AttendanceHandlers of(MoaServer server) {
		return instances.get(server);
	}

	/** Moves the signs made so far that many days back, as if they had been made then. */
	public synchronized void backdate(int days) {
		for (PB_WaSignRecord r : signs) {
			r.sign_time -= days * DAY;
			r.std_time -= days * DAY;
		}
	}

	/** As if the groups were made that many days before today: the days since are judged, their missed points counted. */
	public synchronized void madeDaysAgo(int days) {
		createdDay = dayStart(System.currentTimeMillis()) - days * DAY;
	}

	static void register(MoaServer server) {
		final AttendanceHandlers h = new AttendanceHandlers(server.getState());
		synchronized (AttendanceHandlers.class) {
			instances.put(server, h);
		}
		server.register(WA_SIGN, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				// the phone signed from counts only while the company's bind-phone rule is on
				String phone = StoreHandlers.of(server).functionStatus("attendanceBinding") == 1 ? s.device : null;
				return h.sign(s.pid, phone, h.wire.parseFrom(body, PB_WaSignReq.class)).toByteArray();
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
		server.register(WA_STAT_LIST, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.statList(h.wire.parseFrom(body, PB_WaStatListReq.class)).toByteArray();
			}
		});
		server.register(WA_OUTSIDE_STATS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.outsideStats(h.wire.parseFrom(body, PB_WaOutsideStatsReq.class)).toByteArray();
			}
		});
		server.register(WA_DAY_STAT, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.dayStat(h.wire.parseFrom(body, PB_WaOutsideStatsReq.class)).toByteArray();
			}
		});
		server.register(WA_OVERTIME_STAT, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.overTimeStat(h.wire.parseFrom(body, PB_WaOverTimeStatReq.class)).toByteArray();
			}
		});
		server.register(WA_EXTRA_DETAILS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.extraDetails(h.wire.parseFrom(body, PB_WaExtraDetailsReq.class)).toByteArray();
			}
		});
		server.register(WA_MONTH_SUMMARY, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.monthSummaries(h.wire.parseFrom(body, PB_WaMonthSummaryReq.class)).toByteArray();
			}
		});
		server.register(WA_PERSON_REPORTS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.personReports(h.wire.parseFrom(body, PB_WaPersonReportReq.class)).toByteArray();
			}
		});
		server.register(WA_REPORT_DETAIL, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.reportDetail(h.wire.parseFrom(body, PB_WaReportDetailReq.class)).toByteArray();
			}
		});
		server.register(WA_RECORD_DETAIL, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.recordDetail(h.wire.parseFrom(body, PB_WaRecordDetailReq.class)).toByteArray();
			}
		});
		server.register(WA_STD_POSITION, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				h.wire.parseFrom(body, PB_WaStdPositionReq.class);
				return new PB_WaStdPositionRsp.Builder().std_position(PLACE)
						.positions(Collections.singletonList(PLACE)).build().toByteArray();
			}
		});
		server.register(WA_ITEMS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.items(h.wire.parseFrom(body, PB_WaItemsReq.class)).toByteArray();
			}
		});
		server.register(WA_ITEM_SET, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.save(h.wire.parseFrom(body, PB_WaItemSetReq.class)).toByteArray();
			}
		});
		server.register(WA_BIND_STATUS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				// the company's bind-phone rule for signing (0 off, 1 on), as the bought service's switch set it
				return new PB_WaBindStatusRsp.Builder().status(StoreHandlers.of(server).functionStatus("attendanceBinding")).build().toByteArray();
			}
		});
		server.register(WA_RESTORE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.restore(h.wire.parseFrom(body, PB_WaRestoreReq.class)).toByteArray();
			}
		});
		server.register(WA_GET_DAY, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.day(s.pid, h.wire.parseFrom(body, PB_WaGetDayReq.class)).toByteArray();
			}
		});
	}

	/** A sign; phone is the phone it was made from while the bind-phone rule is on (else null): another than the bound one is flagged. */
	synchronized PB_WaSignRsp sign(long pid, String phone, PB_WaSignReq req) {
		long now = System.currentTimeMillis();
		Group g = groupFor(pid, req.server_id);
		PB_WaType type = req.wa_type == null ? PB_WaType.WA_BEGIN_WORK : req.wa_type;
		int index = req.sign_index == null ? 0 : req.sign_index;
		Long point = std(g, dayStart(now), type, index);
		// a sign where the day has no such point is on time
		long std = point == null ? now : point;
		PB_WaPosition place = g.rule.position;
		PB_WaSignTimeType timeType = PB_WaSignTimeType.WA_TIME_ON;
		if (g.mode == PB_WaMode.WA_EXTRA) {
			timeType = PB_WaSignTimeType.WA_TIME_ON;
		} else if (type == PB_WaType.WA_BEGIN_WORK && now > std) {
			timeType = PB_WaSignTimeType.WA_TIME_LATE;
		} else if (type == PB_WaType.WA_END_WORK && now < std) {
			timeType = PB_WaSignTimeType.WA_TIME_EARLY;
		}
		// on one of the group's Wi-Fis (by its BSSID) the sign is in range wherever the phone is located
		boolean onWifi = false;
		for (PB_WaWifi w : g.rule.wifis) {
			onWifi |= req.wifi != null && req.wifi.bssid != null && req.wifi.bssid.equalsIgnoreCase(w.bssid);
		}
		boolean inRange = onWifi || req.latitude != null && req.longitude != null
				&& metres(req.latitude, req.longitude, place.latitude, place.longitude) <= place.radius;
		boolean bound = phone == null || phone.equals(boundPhones.computeIfAbsent(pid, k -> phone));
		long id = nextId++;
		PB_WaSignRecord r = new PB_WaSignRecord.Builder().server_id(g.id).pid(pid).sign_time(now).std_time(std)
				.wa_type(type).sign_index(index).time_type(timeType)
				.range_type(inRange ? PB_WaSignRangeType.WA_RANGE_TYPE_IN : PB_WaSignRangeType.WA_RANGE_TYPE_OUT)
				.bound_type(bound ? PB_WaSignBoundType.WA_BOUND_VALID : PB_WaSignBoundType.WA_BOUND_INVALID).mode(g.mode).address(req.address)
				.latitude(req.latitude).longitude(req.longitude).position_id(place.server_id)
				.std_location(place.address).order_id(id).unsigned(false).loc_type(g.rule.wifis.isEmpty() ? 0 : 1).build();
		signs.add(r);
		return new PB_WaSignRsp.Builder().record(r).build();
	}

	/** The days before last_id (a day start; 0 for the newest) that I signed on, count at most. */
	synchronized PB_WaMyHisDatesRsp hisDates(long pid, PB_WaMyHisDatesReq req) {
		// each day with the group its signs were made in
		java.util.TreeMap<Long, Long> days = new java.util.TreeMap<Long, Long>();
		for (PB_WaSignRecord r : signs) {
			if (r.pid == pid) {
				days.put(dayStart(r.sign_time), r.server_id);
			}
		}
		long last = req.last_id == null ? 0 : req.last_id;
		int count = req.count == null || req.count <= 0 ? 15 : req.count;
		List<PB_WaHisDate> dates = new ArrayList<PB_WaHisDate>();
		for (Long day : days.descendingKeySet()) {
			if ((last <= 0 || day < last) && dates.size() < count) {
				dates.add(new PB_WaHisDate.Builder().date(day).server_id(days.get(day)).build());
			}
		}
		return new PB_WaMyHisDatesRsp.Builder().dates(dates).result(0).build();
	}

	synchronized PB_WaRecordDatesRsp recordDates(PB_WaRecordDatesReq req) {
		List<Long> dates = new ArrayList<Long>();
		Group g = groups.get(req.server_id == null ? GROUP_ID : req.server_id);
		List<Long> overTime = new ArrayList<Long>();
		if (g != null && g.deleted == Boolean.TRUE.equals(req.deleted)) {
			TreeSet<Long> days = new TreeSet<Long>();
			for (PB_WaSignRecord r : signs) {
				if (r.server_id == g.id) {
					days.add(dayStart(r.sign_time));
				}
			}
			long last = req.last_date == null ? 0 : req.last_date;
			int count = req.count == null || req.count <= 0 ? 15 : req.count;
			for (Long day : days.descendingSet()) {
				if ((last <= 0 || day < last) && dates.size() < count) {
					dates.add(day);
				}
			}
			if (g.mode == PB_WaMode.WA_EXTRA) {
				overTime.addAll(dates);
			}
		}
		return new PB_WaRecordDatesRsp.Builder().dates(dates).over_time_dates(overTime).result(0).build();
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
						.range_type(r.range_type).bound_type(r.bound_type).mode(r.mode).address(r.address)
						.latitude(r.latitude).longitude(r.longitude).position_id(r.position_id)
						.std_location(r.std_location).order_id(r.order_id).unsigned(r.unsigned).loc_type(r.loc_type).reason(req.reason)
						.out_type(req.outType).build());
				return new PB_WaSignReasonRsp.Builder().orderId(r.order_id).build();
			}
		}
		throw new ServerError(ErrorCodes.ITEM_NOT_FOUND);
	}

	synchronized PB_WaGetDayRsp day(long pid, PB_WaGetDayReq req) {
		long day = dayStart(req.date == null ? System.currentTimeMillis() : req.date);
		Group g = groupFor(pid, req.server_id);
		List<PB_WaDateStatus> points = new ArrayList<PB_WaDateStatus>();
		for (int i = 0; i < timesOn(g, day).size(); i++) {
			PB_WaType type = i % 2 == 0 ? PB_WaType.WA_BEGIN_WORK : PB_WaType.WA_END_WORK;
			Long std = std(g, day, type, i / 2);
			if (std != null) {
				points.add(new PB_WaDateStatus.Builder().type(type).index(i / 2).status(PB_WaStatus.WA_ENABLE)
						.time(new PB_WaTimePoint.Builder().late_time(std).build()).build());
			}
		}
		List<PB_WaSignRecord> mine = new ArrayList<PB_WaSignRecord>();
		for (PB_WaSignRecord r : signs) {
			if (r.pid == pid && r.server_id == g.id && dayStart(r.sign_time) == day) {
				mine.add(r);
			}
		}
		return new PB_WaGetDayRsp.Builder().server_id(g.id).group_name(g.name).mode(g.mode)
				.date_status(points).signs(mine).location(g.rule.position)
				.more_positions(Collections.singletonList(g.rule.position)).wifis(g.rule.wifis).build();
	}

	/**
	 * Changes the group req.server_id names to the rule given, else keeps a new group for the departments named
	 * (none of them in another saved group). A group of no departments (the company's, holding everyone) given
	 * departments stays as it is: the rule makes a new group for them.
	 */
	synchronized PB_WaItem save(PB_WaItemSetReq req) throws ServerError {
		List<Long> deptIds = req.group_ids == null ? new ArrayList<Long>() : req.group_ids;
		Group changed = req.server_id == null ? null : groups.get(req.server_id);
		if (changed != null && (changed.deleted || changed.rule.group_ids.isEmpty() && !deptIds.isEmpty())) {
			changed = null;
		}
		for (Group g : groups.values()) {
			if (!g.deleted && g != changed && !Collections.disjoint(g.rule.group_ids, deptIds)) {
				throw new ServerError(ErrorCodes.WORKATTENDANCE_DEPT_SELECTED);
			}
		}
		long id = changed != null ? changed.id : Collections.max(groups.keySet()) + 1;
		PB_WaPosition p = req.position;
		req.position = new PB_WaPosition.Builder().server_id(id).latitude(p.latitude).longitude(p.longitude)
				.address(p.address).radius(p.radius == null ? PLACE.radius : p.radius).build();
		req.group_ids = deptIds;
		req.wifis = req.wifis == null ? new ArrayList<PB_WaWifi>() : req.wifis;
		StringBuilder name = new StringBuilder();
		for (ServerState.Department d : departments) {
			if (deptIds.contains(d.id)) {
				name.append(name.length() == 0 ? "" : "、").append(d.name);
			}
		}
		Group g = new Group(id, name.length() == 0 && changed != null ? changed.name : name.toString(),
				changed != null ? changed.mode : PB_WaMode.WA_NORMAL, false);
		g.updateTime = System.currentTimeMillis();
		g.rule = req;
		groups.put(id, g);
		return item(g);
	}

	/** The rule of a group, as it was saved. */
	public synchronized PB_WaItemSetReq rule(long groupId) {
		return groups.get(groupId).rule;
	}

	/** The times of that day: none on a day off, a special day's own, else those of its weekday. */
	static List<String> timesOn(Group g, long day) {
		if (g.rule.exclude_dates != null && g.rule.exclude_dates.contains(day)) {
			return Collections.emptyList();
		}
		for (int i = 0; g.rule.special_days != null && i < g.rule.special_days.size(); i++) {
			if (longOf(g.rule.special_days.get(i).date) == day) {
				return g.rule.special_days.get(i).times;
			}
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day);
		// the weekdays count from Monday (0) to Sunday (6)
		for (PB_WaDayTimes d : g.rule.weeks) {
			if (intOf(d.weekday) == (c.get(Calendar.DAY_OF_WEEK) + 5) % 7) {
				return d.times;
			}
		}
		return Collections.emptyList();
	}

	/** The time of that point on that day ("HH:mm" of the day's times: begin, end, then the afternoon's); null when there is none. */
	static Long std(Group g, long day, PB_WaType type, int index) {
		List<String> times = timesOn(g, day);
		int i = index * 2 + (type == PB_WaType.WA_END_WORK ? 1 : 0);
		if (i >= times.size() || times.get(i).isEmpty()) {
			return null;
		}
		String[] hm = times.get(i).split(":");
		return day + (Integer.parseInt(hm[0]) * 60L + Integer.parseInt(hm[1])) * 60000L;
	}

	// ---------------------------------------------------------------- what the admin reads

	/** The group with that id; the normal group for 0, null or an unknown id. */
	Group group(Long id) {
		Group g = id == null ? null : groups.get(id);
		return g == null ? groups.get(GROUP_ID) : g;
	}

	/** The group with that id; for 0 or null the user's own: the saved group holding his department, else the normal group. */
	Group groupFor(long pid, Long id) {
		if (id != null && id != 0) {
			return group(id);
		}
		for (ServerState.User u : users) {
			for (Group g : groups.values()) {
				if (u.pid == pid && !g.deleted && g.rule.group_ids.contains(u.deptId)) {
					return g;
				}
			}
		}
		return groups.get(GROUP_ID);
	}

	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = p2 - p1;
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** The report type a sign counts under: overtime, unbound, outside, late, early; -1 when normal. */
	static int kind(PB_WaSignRecord r) {
		if (Boolean.TRUE.equals(r.unsigned)) {
			return r.wa_type == PB_WaType.WA_END_WORK ? END_MISSED : BEGIN_MISSED;
		} else if (r.mode == PB_WaMode.WA_EXTRA) {
			return EXTRA;
		} else if (r.bound_type == PB_WaSignBoundType.WA_BOUND_INVALID) {
			return UNBOUND;
		} else if (r.range_type == PB_WaSignRangeType.WA_RANGE_TYPE_OUT) {
			return OUT;
		} else if (r.time_type == PB_WaSignTimeType.WA_TIME_LATE) {
			return LATE;
		} else if (r.time_type == PB_WaSignTimeType.WA_TIME_EARLY) {
			return EARLY;
		}
		return -1;
	}

	static PB_WaOutType outType(PB_WaSignRecord r) {
		return r.out_type == null ? PB_WaOutType.WA_OUT_OTHER : r.out_type;
	}

	static long longOf(Long v) {
		return v == null ? 0 : v;
	}

	static int intOf(Integer v) {
		return v == null ? 0 : v;
	}

	/**
	 * The users of the departments named (when none is, the group's: of its departments, or for a group of none
	 * those whose own group, the one they sign by, names none), by pid.
	 */
	List<ServerState.User> members(Group g, List<Long> deptIds) {
		List<Long> ids = deptIds == null || deptIds.isEmpty() ? g.rule.group_ids : deptIds;
		List<ServerState.User> list = new ArrayList<ServerState.User>();
		for (ServerState.User u : users) {
			if (ids.isEmpty() ? groupFor(u.pid, null).rule.group_ids.isEmpty() : ids.contains(u.deptId)) {
				list.add(u);
			}
		}
		Collections.sort(list, new java.util.Comparator<ServerState.User>() {
			public int compare(ServerState.User a, ServerState.User b) {
				return Long.compare(a.pid, b.pid);
			}
		});
		return list;
	}

	/** The group's signs of that day by the members named, oldest first. */
	List<PB_WaSignRecord> daySigns(Group g, long day, List<Long> deptIds) {
		List<Long> pids = new ArrayList<Long>();
		for (ServerState.User u : members(g, deptIds)) {
			pids.add(u.pid);
		}
		List<PB_WaSignRecord> list = new ArrayList<PB_WaSignRecord>();
		for (PB_WaSignRecord r : signs) {
			if (r.server_id == g.id && dayStart(r.sign_time) == day && pids.contains(r.pid)) {
				list.add(r);
			}
		}
		return list;
	}

	PB_WaSignRecord find(Group g, long pid, long day, PB_WaType type, int index) {
		for (PB_WaSignRecord r : signs) {
			if (r.server_id == g.id && r.pid == pid && dayStart(r.sign_time) == day && r.wa_type == type
					&& intOf(r.sign_index) == index) {
				return r;
			}
		}
		return null;
	}

	/** A point nobody signed, read at its time (as its sign time too) and at the group's place (named as a sign names it): its order id is the pid, the cursor of unsigned lists. */
	static PB_WaSignRecord missed(Group g, long pid, long day, PB_WaType type, int index) {
		Long std = std(g, day, type, index);
		long at = std != null ? std : day + (type == PB_WaType.WA_BEGIN_WORK ? BEGIN : END);
		PB_WaPosition place = g.rule.position;
		return new PB_WaSignRecord.Builder().server_id(g.id).pid(pid).wa_type(type).sign_index(index)
				.std_time(at).sign_time(at).mode(g.mode).order_id(pid).unsigned(true).address(place.address)
				.latitude(place.latitude).longitude(place.longitude).position_id(place.server_id).std_location(place.address).build();
	}

	/** The points of a normal group that pid missed on the days in [from, to) since the groups were made, before today (a day off has none). */
	List<PB_WaSignRecord> missedIn(Group g, long pid, long from, long to) {
		List<PB_WaSignRecord> list = new ArrayList<PB_WaSignRecord>();
		long last = Math.min(to, dayStart(System.currentTimeMillis()));
		for (long day = Math.max(dayStart(from), createdDay); g.mode == PB_WaMode.WA_NORMAL && day < last; day += DAY) {
			for (PB_WaType type : PB_WaType.values()) {
				if (std(g, day, type, 0) != null && find(g, pid, day, type, 0) == null) {
					list.add(missed(g, pid, day, type, 0));
				}
			}
		}
		return list;
	}

	/** The start of the month holding t, and of the next one. */
	static long[] month(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();
		c.add(Calendar.MONTH, 1);
		return new long[] { start, c.getTimeInMillis() };
	}

	/** The signs (all groups) and missed points (of g) of pid in [from, to), oldest first. */
	List<PB_WaSignRecord> signsOf(Group g, long pid, long from, long to) {
		List<PB_WaSignRecord> list = missedIn(g, pid, from, to);
		for (PB_WaSignRecord r : signs) {
			if (r.pid == pid && r.sign_time >= from && r.sign_time < to) {
				list.add(r);
			}
		}
		return list;
	}

	/** The counts of each report type with a sign among records, for [from, to). */
	static List<PB_WaReportTypeData> typeData(List<PB_WaSignRecord> records, long from, long to) {
		List<PB_WaReportTypeData> list = new ArrayList<PB_WaReportTypeData>();
		for (int type : new int[] { LATE, EARLY, OUT, BEGIN_MISSED, END_MISSED, EXTRA, UNBOUND }) {
			int n = 0;
			for (PB_WaSignRecord r : records) {
				if (kind(r) == type) {
					n++;
				}
			}
			if (n > 0) {
				list.add(new PB_WaReportTypeData.Builder().type(type).sub_type(0).count(n).period(0).start_time(from)
						.end_time(to).build());
			}
		}
		return list;
	}

	/** Late/early (or unbound) signs by sign_key, outside signs of one type, or the members who did not sign. */
	synchronized PB_WaStatListRsp statList(PB_WaStatListReq req) {
		Group g = group(req.server_id);
		long day = dayStart(longOf(req.date));
		PB_WaType type = req.wa_type == null ? PB_WaType.WA_BEGIN_WORK : req.wa_type;
		int count = req.count == null ? 15 : req.count;
		List<PB_WaSignRecord> out = new ArrayList<PB_WaSignRecord>();
		if (req.not_sign_key != null) {
			int index = intOf(req.not_sign_key.index);
			for (ServerState.User u : members(g, req.group_ids)) {
				if (u.pid > longOf(req.not_sign_key.pid) && out.size() < count && find(g, u.pid, day, type, index) == null) {
					out.add(missed(g, u.pid, day, type, index));
				}
			}
			return new PB_WaStatListRsp.Builder().records(out).positions(Collections.singletonList(PLACE)).build();
		}
		boolean outside = Boolean.TRUE.equals(req.outside);
		PB_WaStatSignKey key = outside || req.sign_key == null ? new PB_WaStatSignKey() : req.sign_key;
		boolean back = !outside && key.order_type == PB_WaStatOrderType.WA_ANTI_CLOCK_WISE;
		long cursor = outside ? longOf(req.order_id) : longOf(key.order_id);
		int index = outside ? intOf(req.index) : intOf(key.index);
		if (!outside) {
			// 0 asks for every sign
			count = key.count == null ? 15 : key.count <= 0 ? Integer.MAX_VALUE : key.count;
		}
		List<PB_WaSignRecord> day0 = daySigns(g, day, req.group_ids);
		if (back) {
			Collections.reverse(day0);
		}
		for (PB_WaSignRecord r : day0) {
			int k = kind(r);
			boolean match;
			if (outside) {
				match = k == OUT && outType(r) == (req.out_type == null ? PB_WaOutType.WA_OUT_OTHER : req.out_type);
			} else if (key.bound_type == PB_WaSignBoundType.WA_BOUND_INVALID) {
				match = k == UNBOUND;
			} else if (key.time_type == PB_WaSignTimeType.WA_TIME_ON) {
				match = k == -1;
			} else {
				match = lateOrEarly(r, key.time_type);
			}
			boolean after = cursor <= 0 || (back ? r.order_id < cursor : r.order_id > cursor);
			if (match && after && r.wa_type == type && intOf(r.sign_index) == index && out.size() < count) {
				out.add(r);
			}
		}
		return new PB_WaStatListRsp.Builder().records(out).positions(Collections.singletonList(PLACE)).build();
	}

	/** How many people signed outside the range that day, by outside type. */
	synchronized PB_WaOutsideStatsRsp outsideStats(PB_WaOutsideStatsReq req) {
		List<TreeSet<Long>> people = new ArrayList<TreeSet<Long>>();
		for (int i = 0; i < PB_WaOutType.values().length; i++) {
			people.add(new TreeSet<Long>());
		}
		for (PB_WaSignRecord r : daySigns(group(req.server_id), dayStart(longOf(req.date)), req.group_ids)) {
			if (kind(r) == OUT && intOf(r.sign_index) == intOf(req.index) && (req.wa_type == null || r.wa_type == req.wa_type)) {
				people.get(outType(r).ordinal()).add(r.pid);
			}
		}
		return new PB_WaOutsideStatsRsp.Builder().personnel_count(people.get(0).size())
				.travel_count(people.get(1).size()).other_count(people.get(2).size()).build();
	}

	/**
	 * A late (or early) sign of a member, in range or not; both when time is null. An outside sign is
	 * also counted as outside.
	 */
	static boolean lateOrEarly(PB_WaSignRecord r, PB_WaSignTimeType time) {
		if (Boolean.TRUE.equals(r.unsigned) || r.mode == PB_WaMode.WA_EXTRA
				|| r.bound_type == PB_WaSignBoundType.WA_BOUND_INVALID) {
			return false;
		}
		return time == null ? r.time_type == PB_WaSignTimeType.WA_TIME_LATE || r.time_type == PB_WaSignTimeType.WA_TIME_EARLY
				: r.time_type == time;
	}

	/**
	 * The day's counts in the order of the day detail's rows: for begin work, then end work, the people
	 * on time, late (early), outside and not signed; last the begin-work, then end-work, signs not made on the bound phone.
	 */
	synchronized PB_WaDayStatRsp dayStat(PB_WaOutsideStatsReq req) {
		Group g = group(req.server_id);
		List<PB_WaSignRecord> day0 = daySigns(g, dayStart(longOf(req.date)), req.group_ids);
		List<Integer> counts = new ArrayList<Integer>();
		int[] unbound = new int[2];
		for (PB_WaType type : new PB_WaType[] { PB_WaType.WA_BEGIN_WORK, PB_WaType.WA_END_WORK }) {
			List<TreeSet<Long>> people = new ArrayList<TreeSet<Long>>();
			for (int i = 0; i < 4; i++) {
				people.add(new TreeSet<Long>());
			}
			for (PB_WaSignRecord r : day0) {
				if (r.wa_type == type && intOf(r.sign_index) == intOf(req.index)) {
					people.get(3).add(r.pid);
					if (kind(r) == -1) {
						people.get(0).add(r.pid);
					}
					if (lateOrEarly(r, null)) {
						people.get(1).add(r.pid);
					}
					if (kind(r) == OUT) {
						people.get(2).add(r.pid);
					}
					unbound[type.ordinal()] += kind(r) == UNBOUND ? 1 : 0;
				}
			}
			counts.add(people.get(0).size());
			counts.add(people.get(1).size());
			counts.add(people.get(2).size());
			counts.add(members(g, req.group_ids).size() - people.get(3).size());
		}
		counts.add(unbound[0]);
		counts.add(unbound[1]);
		return new PB_WaDayStatRsp.Builder().counts(counts).build();
	}

	/** How many members signed in the group on those days, and how many did not. */
	synchronized PB_WaOverTimeStatRsp overTimeStat(PB_WaOverTimeStatReq req) {
		Group g = group(req.server_id);
		TreeSet<Long> worked = new TreeSet<Long>();
		if (req.dates != null) {
			for (Long date : req.dates) {
				for (PB_WaSignRecord r : daySigns(g, dayStart(date), null)) {
					worked.add(r.pid);
				}
			}
		}
		return new PB_WaOverTimeStatRsp.Builder().work_count(worked.size()).unwork_count(members(g, null).size() - worked.size())
				.original_address(PLACE.latitude + "," + PLACE.longitude + "," + PLACE.address)
				.positions(Collections.singletonList(PLACE)).build();
	}

	/** A page of the people who signed in the group that day (their first and last sign), or of those who did not. */
	synchronized PB_WaExtraDetailsRsp extraDetails(PB_WaExtraDetailsReq req) {
		Group g = group(req.server_id);
		long day = dayStart(longOf(req.date));
		List<PB_WaSignRecord> day0 = daySigns(g, day, req.group_ids);
		List<PB_WaExtraDetail> out = new ArrayList<PB_WaExtraDetail>();
		if (req.not_sign_key != null) {
			int count = req.not_sign_key.count == null ? 30 : req.not_sign_key.count;
			for (ServerState.User u : members(g, req.group_ids)) {
				boolean signed = false;
				for (PB_WaSignRecord r : day0) {
					signed |= r.pid == u.pid;
				}
				if (!signed && u.pid > longOf(req.not_sign_key.pid) && out.size() < count) {
					out.add(new PB_WaExtraDetail.Builder().pid(u.pid).order_id(u.pid).build());
				}
			}
			return new PB_WaExtraDetailsRsp.Builder().details(out).result(0).build();
		}
		PB_WaExtraStatSignKey key = req.sign_key == null ? new PB_WaExtraStatSignKey() : req.sign_key;
		int count = key.count == null ? 30 : key.count;
		Map<Long, PB_WaExtraDetail.Builder> byPid = new java.util.LinkedHashMap<Long, PB_WaExtraDetail.Builder>();
		for (PB_WaSignRecord r : day0) {
			PB_WaExtraDetail.Builder b = byPid.get(r.pid);
			if (b == null) {
				b = new PB_WaExtraDetail.Builder().pid(r.pid).order_id(r.order_id);
				byPid.put(r.pid, b);
			}
			b.work_type(r.wa_type.ordinal());
			if (r.wa_type == PB_WaType.WA_BEGIN_WORK) {
				b.sign_on_time(r.sign_time).sign_on_bound(r.bound_type.ordinal())
						.sign_on_out(r.range_type == PB_WaSignRangeType.WA_RANGE_TYPE_OUT);
			} else {
				b.sign_off_time(r.sign_time).sign_off_bound(r.bound_type.ordinal())
						.sign_off_out(r.range_type == PB_WaSignRangeType.WA_RANGE_TYPE_OUT);
			}
		}
		for (PB_WaExtraDetail.Builder b : byPid.values()) {
			PB_WaExtraDetail d = b.build();
			if (d.order_id > longOf(key.order_id) && out.size() < count) {
				out.add(d);
			}
		}
		return new PB_WaExtraDetailsRsp.Builder().details(out).result(0).build();
	}

	/** Each person's month (that of date), by the group he signs by: normal days (each sign of the day normal), counts by type, the signs and the missed points. */
	synchronized PB_WaMonthSummaryRsp monthSummaries(PB_WaMonthSummaryReq req) {
		long[] m = month(longOf(req.date));
		List<PB_WaMonthSummary> list = new ArrayList<PB_WaMonthSummary>();
		if (req.pids != null) {
			for (Long pid : req.pids) {
				List<PB_WaSignRecord> all = signsOf(groupFor(pid, null), pid, m[0], m[1]);
				List<PB_WaSignRecord> signed = new ArrayList<PB_WaSignRecord>();
				List<PB_WaSignRecord> unsigned = new ArrayList<PB_WaSignRecord>();
				TreeSet<Long> normal = new TreeSet<Long>(), abnormal = new TreeSet<Long>();
				for (PB_WaSignRecord r : all) {
					(Boolean.TRUE.equals(r.unsigned) ? unsigned : signed).add(r);
					(kind(r) == -1 ? normal : abnormal).add(dayStart(r.std_time));
				}
				normal.removeAll(abnormal);
				list.add(new PB_WaMonthSummary.Builder().normal_count(normal.size()).reports(typeData(all, m[0], m[1]))
						.signs(signed).unsigns(unsigned).build());
			}
		}
		return new PB_WaMonthSummaryRsp.Builder().summaries(list).build();
	}

	/** The month's report of each member after pid (count of them), or of pid alone when single. */
	synchronized PB_WaPersonReportRsp personReports(PB_WaPersonReportReq req) {
		Group g = group(req.server_id);
		long[] m = month(longOf(req.date));
		long pid = longOf(req.pid);
		boolean single = Boolean.TRUE.equals(req.single);
		int count = req.count == null ? 20 : req.count;
		List<PB_WaPersonReport> list = new ArrayList<PB_WaPersonReport>();
		for (ServerState.User u : members(g, null)) {
			if ((single ? u.pid != pid : u.pid <= pid) || list.size() >= count) {
				continue;
			}
			List<PB_WaReportTypeData> data = typeData(signsOf(g, u.pid, m[0], m[1]), m[0], m[1]);
			int abnormal = 0;
			for (PB_WaReportTypeData d : data) {
				abnormal += d.type == EXTRA ? 0 : d.count;
			}
			PB_WaPersonReportSub sub = new PB_WaPersonReportSub.Builder().period(0).type_data(data).build();
			list.add(new PB_WaPersonReport.Builder().pid(u.pid).abnormal_count(abnormal).period_mode(0)
					.subs(Collections.singletonList(sub)).build());
		}
		return new PB_WaPersonReportRsp.Builder().reports(list).result(0).build();
	}

	/** One type of pid's signs (or missed points) in [start_time, end_time). */
	synchronized PB_WaStatListRsp reportDetail(PB_WaReportDetailReq req) {
		int[] kinds = { -1, LATE, EARLY, BEGIN_MISSED, END_MISSED, OUT, EXTRA, UNBOUND };
		int kind = kinds[(req.type == null ? PB_WaPersonReportDetailType.WA_REPORT_NORMAL : req.type).ordinal()];
		List<PB_WaSignRecord> out = new ArrayList<PB_WaSignRecord>();
		for (PB_WaSignRecord r : signsOf(group(req.server_id), longOf(req.pid), longOf(req.start_time),
				longOf(req.end_time))) {
			if (kind(r) == kind) {
				out.add(r);
			}
		}
		return new PB_WaStatListRsp.Builder().records(out).positions(Collections.singletonList(PLACE)).build();
	}

	/** The attachments and bound type of pid's sign of that day, type and index. */
	synchronized PB_WaRecordDetailRsp recordDetail(PB_WaRecordDetailReq req) throws ServerError {
		PB_WaSignRecord r = find(group(req.server_id), longOf(req.pid), dayStart(longOf(req.date)),
				req.wa_type == null ? PB_WaType.WA_BEGIN_WORK : req.wa_type, intOf(req.index));
		if (r == null) {
			throw new ServerError(ErrorCodes.ITEM_NOT_FOUND);
		}
		return new PB_WaRecordDetailRsp.Builder().attachments(r.attachments).bound_type(r.bound_type).build();
	}

	/** The live (or deleted) groups after last_id, count of them. */
	synchronized PB_WaItemsRsp items(PB_WaItemsReq req) {
		List<Long> ids = new ArrayList<Long>(groups.keySet());
		Collections.sort(ids);
		List<PB_WaItem> list = new ArrayList<PB_WaItem>();
		int count = req.count == null ? 15 : req.count;
		for (Long id : ids) {
			Group g = groups.get(id);
			if (g.deleted == Boolean.TRUE.equals(req.deleted) && id > longOf(req.last_id) && list.size() < count) {
				list.add(item(g));
			}
		}
		return new PB_WaItemsRsp.Builder().items(list).result(0).build();
	}

	/** A group as the lists show it, with the count of its members. */
	PB_WaItem item(Group g) {
		int members = members(g, null).size();
		return new PB_WaItem.Builder().server_id(g.id).name(g.name).mode(g.mode).member_count(members)
				.update_time(g.updateTime).rule(g.rule).build();
	}

	synchronized PB_WaRestoreReq restore(PB_WaRestoreReq req) throws ServerError {
		Group g = req.server_id == null ? null : groups.get(req.server_id);
		if (g == null || !g.deleted) {
			throw new ServerError(ErrorCodes.ITEM_NOT_FOUND);
		}
		g.deleted = false;
		g.updateTime = System.currentTimeMillis();
		return new PB_WaRestoreReq.Builder().server_id(g.id).build();
	}
}
