package server;

import com.garsadex.pocket.protobuf.PB_SdCreateReq;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.protobuf.PB_SdDeleteReq;
import com.garsadex.pocket.protobuf.PB_SdDeleteRsp;
import com.garsadex.pocket.protobuf.PB_SdGetListReq;
import com.garsadex.pocket.protobuf.PB_SdGetListRsp;
import com.garsadex.pocket.protobuf.PB_SdGetReq;
import com.garsadex.pocket.protobuf.PB_SdGetRsp;
import com.garsadex.pocket.protobuf.PB_SdInfo;
import com.garsadex.pocket.protobuf.PB_SdModifyReq;
import com.garsadex.pocket.protobuf.PB_SdModifyRsp;
import com.garsadex.pocket.protobuf.PB_SdQuitReq;
import com.garsadex.pocket.protobuf.PB_SdQuitRsp;
import com.garsadex.pocket.protobuf.PB_SdRelateCntReq;
import com.garsadex.pocket.protobuf.PB_SdRelateCntRsp;
import com.garsadex.pocket.protobuf.PB_SdRelateSynReq;
import com.garsadex.pocket.protobuf.PB_SdRelateSynRsp;
import com.garsadex.pocket.protobuf.PB_SdVsInfo;
import com.squareup.wire.Wire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: schedules (module 67: create, modify, delete, list, get, quit,
 * and the schedules related to another module's item: count and sync). The
 * schedules are kept in memory. A schedule is valid while its last occurrence (the repeat end, or
 * the end or begin time of a single one) has not passed. List type 1 is "created by me", 2 is every
 * schedule I created or am reminded of; the valid ones come whole when their version differs from
 * the one the client knows, the invalid ones page by schedule time (newest first).
 */
public class ScheduleHandlers {

	static final int MODULE = 67;
	static final int SD_CREATE = (MODULE << 16) | 1;
	static final int SD_MODIFY = (MODULE << 16) | 2;
	static final int SD_DELETE = (MODULE << 16) | 3;
	static final int SD_GET_LIST = (MODULE << 16) | 6;
	static final int SD_GET = (MODULE << 16) | 7;
	static final int SD_RELATE_COUNT = (MODULE << 16) | 4;
	static final int SD_RELATE_SYNC = (MODULE << 16) | 5;
	static final int SD_QUIT = (MODULE << 16) | 8;

	static final int OK = 0;
	static final int NOT_FOUND = -164; // ErrorCodes.SCHEDULE_INVALID
	static final int NO_RIGHT = -120; // ErrorCodes.NO_PERMISSION
	/** a delete's code for one already gone: ErrorCodes.ALREADY_DELETED, which ScheduleDeleteCallback counts as deleted */
	static final int ALREADY_DELETED = -125;
	/** a get's code for one gone: ScheduleGetSpecifiedsCallback drops its local copy on 1 */
	static final int GONE = 1;

	private final Wire wire = new Wire();
	private final Map<Long, PB_SdInfo> schedules = new LinkedHashMap<Long, PB_SdInfo>();
	private long nextSid = 1000;

	static void register(MoaServer server) {
		final ScheduleHandlers h = new ScheduleHandlers();
		server.register(SD_CREATE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.create(s.pid, h.wire.parseFrom(body, PB_SdCreateReq.class)).toByteArray();
			}
		});
		server.register(SD_MODIFY, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.modify(s.pid, h.wire.parseFrom(body, PB_SdModifyReq.class)).toByteArray();
			}
		});
		server.register(SD_DELETE, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.delete(s.pid, h.wire.parseFrom(body, PB_SdDeleteReq.class)).toByteArray();
			}
		});
		server.register(SD_GET_LIST, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.list(s.pid, h.wire.parseFrom(body, PB_SdGetListReq.class)).toByteArray();
			}
		});
		server.register(SD_QUIT, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.quit(s.pid, h.wire.parseFrom(body, PB_SdQuitReq.class)).toByteArray();
			}
		});
		server.register(SD_RELATE_COUNT, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.relateCount(s.pid, h.wire.parseFrom(body, PB_SdRelateCntReq.class)).toByteArray();
			}
		});
		server.register(SD_RELATE_SYNC, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.relateSync(s.pid, h.wire.parseFrom(body, PB_SdRelateSynReq.class)).toByteArray();
			}
		});
		server.register(SD_GET, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.get(s.pid, h.wire.parseFrom(body, PB_SdGetReq.class)).toByteArray();
			}
		});
	}

	static long val(Long v) {
		return v == null ? 0 : v;
	}

	static int val(Integer v) {
		return v == null ? 0 : v;
	}

	/** The time of the last occurrence; Long.MAX_VALUE for an endless repeat. Repeat type 1 does not repeat. */
	static long lastOccurrence(PB_SdInfo s) {
		if (val(s.repeat_type) > 1) {
			return val(s.repeat_end_time) > 0 ? val(s.repeat_end_time) : Long.MAX_VALUE;
		}
		return Math.max(val(s.begin_time), val(s.end_time));
	}

	static boolean valid(PB_SdInfo s) {
		return lastOccurrence(s) >= System.currentTimeMillis();
	}

	static boolean concerns(PB_SdInfo s, long pid, int listType) {
		if (val(s.create_pid) == pid) {
			return true;
		}
		return listType != 1 && s.awoke_pids != null && s.awoke_pids.contains(pid);
	}

	/** The schedule as stored, with the server's fields set. */
	private PB_SdInfo stored(PB_SdInfo in, long sid, int version, long createTime, long createPid) {
		PB_SdInfo s = new PB_SdInfo.Builder().sid(sid).contents(in.contents).begin_time(in.begin_time)
				.end_time(in.end_time).awoke_time(in.awoke_time).repeat_type(in.repeat_type)
				.repeat_frequency(in.repeat_frequency).repeat_days(in.repeat_days).repeat_end_time(in.repeat_end_time)
				.last_awoke_time(in.awoke_time).awoke_pids(in.awoke_pids).awoke_gids(in.awoke_gids)
				.relate_id(in.relate_id).relate_module(in.relate_module).version(version).create_time(createTime)
				.create_pid(createPid).last_schedule_time(in.begin_time).next_schedule_time(in.begin_time).status(0)
				.build();
		return s;
	}

	synchronized PB_SdCreateRsp create(long pid, PB_SdCreateReq req) {
		if (req.sd_info == null) {
			return new PB_SdCreateRsp.Builder().result(NOT_FOUND).build();
		}
		long sid = nextSid++;
		PB_SdInfo s = stored(req.sd_info, sid, 1, System.currentTimeMillis(), pid);
		schedules.put(sid, s);
		return new PB_SdCreateRsp.Builder().result(OK).id(sid).version(1).create_time(s.create_time)
				.last_awoke_time(s.last_awoke_time).last_schedule_time(s.last_schedule_time)
				.next_schedule_time(s.next_schedule_time).quit_status(0).valid(valid(s)).build();
	}

	synchronized PB_SdModifyRsp modify(long pid, PB_SdModifyReq req) {
		PB_SdInfo old = req.sd_info == null ? null : schedules.get(val(req.sd_info.sid));
		if (old == null) {
			return new PB_SdModifyRsp.Builder().result(NOT_FOUND).build();
		}
		if (val(old.create_pid) != pid) {
			return new PB_SdModifyRsp.Builder().result(NO_RIGHT).build();
		}
		PB_SdInfo s = stored(req.sd_info, old.sid, val(old.version) + 1, val(old.create_time), pid);
		schedules.put(s.sid, s);
		return new PB_SdModifyRsp.Builder().result(OK).version(s.version).modify_time(System.currentTimeMillis())
				.last_schedule_time(s.last_schedule_time).next_schedule_time(s.next_schedule_time).quit_status(0)
				.valid(valid(s)).build();
	}

	synchronized PB_SdDeleteRsp delete(long pid, PB_SdDeleteReq req) {
		List<Integer> results = new ArrayList<Integer>();
		if (req.sids != null) {
			for (Long sid : req.sids) {
				PB_SdInfo s = schedules.get(sid);
				if (s == null) {
					results.add(ALREADY_DELETED);
				} else if (val(s.create_pid) != pid) {
					results.add(NO_RIGHT);
				} else {
					schedules.remove(sid);
					results.add(OK);
				}
			}
		}
		return new PB_SdDeleteRsp.Builder().result(OK).detail_results(results).build();
	}

	synchronized PB_SdGetListRsp list(long pid, PB_SdGetListReq req) {
		List<List<PB_SdInfo>> r = new ArrayList<List<PB_SdInfo>>();
		List<Long> deleted = sync(pid, val(req.list_type), -1, 0, req.valid_vs_infos, req.invalid_vs_infos,
				val(req.invalid_last_schedule_time), val(req.invalid_last_sid), val(req.count), r);
		return new PB_SdGetListRsp.Builder().result(OK).delete_sids(deleted).valid_sd_infos(r.get(0))
				.invalid_sd_infos(r.get(1)).build();
	}

	/** The schedules related to one item of a module (a customer...) that I created or am reminded of. */
	synchronized PB_SdRelateSynRsp relateSync(long pid, PB_SdRelateSynReq req) {
		List<List<PB_SdInfo>> r = new ArrayList<List<PB_SdInfo>>();
		List<Long> deleted = sync(pid, 2, val(req.module), val(req.id), req.valid_vs_infos, req.invalid_vs_infos,
				val(req.invalid_last_schedule_time), val(req.invalid_last_sid), val(req.count), r);
		return new PB_SdRelateSynRsp.Builder().result(OK).delete_sids(deleted).valid_sd_infos(r.get(0))
				.invalid_sd_infos(r.get(1)).build();
	}

	/** For each item id, the number of its schedules that concern me. */
	synchronized PB_SdRelateCntRsp relateCount(long pid, PB_SdRelateCntReq req) {
		List<Integer> counts = new ArrayList<Integer>();
		if (req.ids != null) {
			for (Long id : req.ids) {
				int n = 0;
				for (PB_SdInfo s : schedules.values()) {
					if (related(s, val(req.module), val(id)) && concerns(s, pid, 2)) {
						n++;
					}
				}
				counts.add(n);
			}
		}
		return new PB_SdRelateCntRsp.Builder().result(OK).cnts(counts).build();
	}

	/** Quitting takes me off the reminded members; the creator cannot quit. */
	synchronized PB_SdQuitRsp quit(long pid, PB_SdQuitReq req) {
		if (req.sids != null) {
			for (Long sid : req.sids) {
				PB_SdInfo s = schedules.get(sid);
				if (s == null) {
					return new PB_SdQuitRsp.Builder().result(NOT_FOUND).build();
				}
				if (val(s.create_pid) == pid || s.awoke_pids == null || !s.awoke_pids.contains(pid)) {
					return new PB_SdQuitRsp.Builder().result(NO_RIGHT).build();
				}
			}
			for (Long sid : req.sids) {
				PB_SdInfo s = schedules.get(sid);
				List<Long> pids = new ArrayList<Long>(s.awoke_pids);
				pids.remove(Long.valueOf(pid));
				PB_SdInfo t = stored(s, s.sid, val(s.version) + 1, val(s.create_time), val(s.create_pid));
				t.awoke_pids = pids;
				schedules.put(sid, t);
			}
		}
		return new PB_SdQuitRsp.Builder().result(OK).build();
	}

	/** The schedule as one user sees it: status 2 for a reminded member who may quit, else 0. */
	private PB_SdInfo forViewer(PB_SdInfo s, long pid) {
		PB_SdInfo t = stored(s, s.sid, val(s.version), val(s.create_time), val(s.create_pid));
		t.status = val(s.create_pid) != pid && s.awoke_pids != null && s.awoke_pids.contains(pid) ? 2 : 0;
		return t;
	}

	static boolean related(PB_SdInfo s, int module, long id) {
		return module < 0 || (val(s.relate_module) == module && val(s.relate_id) == id);
	}

	/**
	 * Fills out with the valid schedules whose version the client lacks and one page of invalid
	 * ones; returns the ids the client knows that are gone. module -1 takes every module.
	 */
	private List<Long> sync(long pid, int listType, int module, long relateId, List<PB_SdVsInfo> validVs,
			List<PB_SdVsInfo> invalidVs, long lastTime, long lastSid, int pageSize, List<List<PB_SdInfo>> out) {
		Map<Long, Integer> known = new HashMap<Long, Integer>();
		List<Long> deleted = new ArrayList<Long>();
		for (List<PB_SdVsInfo> l : java.util.Arrays.asList(validVs, invalidVs)) {
			if (l == null) {
				continue;
			}
			for (PB_SdVsInfo v : l) {
				PB_SdInfo s = schedules.get(val(v.sid));
				if (s == null || !concerns(s, pid, listType) || !related(s, module, relateId)) {
					deleted.add(val(v.sid));
				} else {
					known.put(s.sid, val(v.version));
				}
			}
		}
		List<PB_SdInfo> validList = new ArrayList<PB_SdInfo>();
		List<PB_SdInfo> invalidList = new ArrayList<PB_SdInfo>();
		for (PB_SdInfo s : schedules.values()) {
			if (!concerns(s, pid, listType) || !related(s, module, relateId)) {
				continue;
			}
			Integer v = known.get(s.sid);
			if (valid(s)) {
				if (v == null || v.intValue() != val(s.version)) {
					validList.add(s);
				}
			} else {
				invalidList.add(s);
			}
		}
		Collections.sort(invalidList, new Comparator<PB_SdInfo>() {
			public int compare(PB_SdInfo a, PB_SdInfo b) {
				int c = Long.compare(val(b.last_schedule_time), val(a.last_schedule_time));
				return c != 0 ? c : Long.compare(b.sid, a.sid);
			}
		});
		int count = pageSize > 0 ? pageSize : 20;
		List<PB_SdInfo> page = new ArrayList<PB_SdInfo>();
		for (PB_SdInfo s : invalidList) {
			if (lastTime > 0) {
				long t = val(s.last_schedule_time);
				if (t > lastTime || (t == lastTime && s.sid >= lastSid)) {
					continue;
				}
			}
			if (page.size() >= count) {
				break;
			}
			Integer v = known.get(s.sid);
			if (v == null || v.intValue() != val(s.version)) {
				page.add(s);
			}
		}
		out.add(validList);
		out.add(page);
		return deleted;
	}

	synchronized PB_SdGetRsp get(long pid, PB_SdGetReq req) {
		List<PB_SdInfo> infos = new ArrayList<PB_SdInfo>();
		List<Integer> results = new ArrayList<Integer>();
		if (req.sd_vers != null) {
			for (PB_SdVsInfo v : req.sd_vers) {
				PB_SdInfo s = schedules.get(val(v.sid));
				if (s == null) {
					results.add(GONE);
				} else if (!concerns(s, pid, 2)) {
					results.add(NO_RIGHT);
				} else {
					results.add(OK);
					infos.add(forViewer(s, pid));
				}
			}
		}
		return new PB_SdGetRsp.Builder().result(OK).sd_infos(infos).detail_result(results).build();
	}
}
