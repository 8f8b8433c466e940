package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_CusTalk;
import com.garsadex.pocket.protobuf.PB_FollowUpType;
import com.garsadex.pocket.protobuf.PB_GetFollowupsOfOthersReq;
import com.garsadex.pocket.protobuf.PB_GetFollowupsOfOthersRsp;
import com.garsadex.pocket.protobuf.PB_Legwork;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.legwork.converter.ComRecordConverter;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LocationMode;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegworkStatVo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the backend server: colleagues' follow-ups (module 55). The follow-ups (customer
 * talks, sales-opportunity talks and legwork visits) come from subscribe_seed.json and are kept in
 * memory with the talks the app saves (FOLLOWUP_SAVE with their pictures, new ones get the next id) or deletes; the
 * customer analysis (CdaHandlers) counts the same list. Each user's read point per follow-up type
 * moves to the newest follow-up on a first page. The visits the app submits (LEGWORK_SAVE, JSON as
 * LegWorkService sends it) join the list under the next id; the visits a user may see (mayView) are
 * counted by author (LEGWORK_STATISTICS) and listed with the names of their live customers (LEGWORK_LIST), and a customer's talks and such
 * visits are listed for its timeline (FOLLOWUPS_OF_CUSTOMER); an author edits (LEGWORK_SAVE) or deletes
 * (LEGWORK_DELETE) her own, and colleagues added to a visit (LEGWORK_ADD_MEMBERS) may see it. Each company's legwork settings are
 * kept here too, read by every member and saved by its admin or customer managers (LEGWORK_SETTING*).
 */
public class FollowupHandlers {

	/** One follow-up: a talk (with salesId > 0 for a sales opportunity) or a legwork visit. */
	static class Followup {
		boolean legwork;
		long id;
		long createdBy;
		long customerId;
		long salesId;
		long time;
		String content;
		double lat;
		double lon;
		String mapaddr;
		int locationTimes;
		/** a two-step visit's sign-out, 0 and null before it */
		long signOutTime;
		MapPosition signOut;
		/** colleagues on the visit */
		List<Long> members = new ArrayList<Long>();
		/** a talk's pictures, as the app sent them */
		List<PB_Attachment> attachments = new ArrayList<PB_Attachment>();

		/** One follow-up of the "followups" of subscribe_seed.json. */
		static Followup fromSeed(JsonObject o) {
			Followup f = new Followup();
			f.legwork = "legwork".equals(o.get("kind").getAsString());
			f.id = o.get("id").getAsLong();
			f.createdBy = o.get("createdBy").getAsLong();
			f.customerId = o.get("customerId").getAsLong();
			f.salesId = o.has("salesId") ? o.get("salesId").getAsLong() : 0;
			f.time = o.get("time").getAsLong();
			f.content = o.get("content").getAsString();
			if (f.legwork) {
				f.lat = o.get("lat").getAsDouble();
				f.lon = o.get("lon").getAsDouble();
				f.mapaddr = o.get("mapaddr").getAsString();
				f.locationTimes = o.get("locationTimes").getAsInt();
			}
			return f;
		}

		/** This visit as LegWorkService reads it (the JSON actions). */
		LegWork toLegWork() {
			LegWork lw = new LegWork();
			lw.serverId = id;
			lw.createdBy = String.valueOf(createdBy);
			lw.customerId = customerId;
			lw.lwtime = time;
			lw.content = content;
			lw.locationTimes = locationTimes;
			lw.dataType = LegWork.DataType.NORMAL;
			lw.sendStatus = SendStatus.SUCCESS;
			lw.mapPosition = lat == 0 && lon == 0 ? null : new MapPosition(lat, lon, mapaddr);
			lw.signOutTime = signOutTime;
			lw.signOutPosition = signOut;
			lw.members = new ArrayList<Long>(members);
			lw.pack();
			return lw;
		}

		/** Adds this follow-up, as the client reads it, to legworks (a visit) or to talks. */
		void addTo(List<PB_CusTalk> talks, List<PB_Legwork> legworks) {
			if (legwork) {
				PB_Legwork p = new PB_Legwork();
				p.id = id;
				p.created_by = createdBy;
				p.customer_id = customerId;
				p.lwtime = time;
				p.content = content;
				p.lat = lat;
				p.lon = lon;
				p.mapaddr = mapaddr;
				p.location_times = locationTimes;
				legworks.add(p);
			} else {
				PB_CusTalk p = new PB_CusTalk();
				p.id = id;
				p.customer_id = customerId;
				if (salesId > 0) {
					p.sales_id = salesId;
				}
				p.content = content;
				p.created_by = createdBy;
				p.created_time = time;
				p.attachments = new ArrayList<PB_Attachment>(attachments);
				talks.add(p);
			}
		}
	}

	private static final Map<MoaServer, FollowupHandlers> instances = new WeakHashMap<MoaServer, FollowupHandlers>();

	private final Wire wire = new Wire();
	private final Gson gson = new Gson();
	/** newest first; read without a lock by CdaHandlers */
	final List<Followup> followups = new CopyOnWriteArrayList<Followup>();
	/** pid + ":" + type -> the user's read point */
	private final Map<String, Long> readPoints = new HashMap<String, Long>();
	/** by company: its legwork location mode (0 one fix, 1 sign-in and sign-out) and revisit reminder (0 not applied for, 1 on, 2 off) */
	private final Map<Long, int[]> settings = new HashMap<Long, int[]>();

	FollowupHandlers(JsonObject seed) {
		for (JsonElement e : seed.getAsJsonArray("followups")) {
			followups.add(Followup.fromSeed(e.getAsJsonObject()));
		}
		sort();
	}

	private void sort() {
		Collections.sort(followups, new Comparator<Followup>() {
			public int compare(Followup a, Followup b) {
				return Long.compare(b.time, a.time);
			}
		});
	}

	/** The follow-ups of a server, as register made them. */
	static synchronized FollowupHandlers of(MoaServer server) {
		return instances.get(server);
	}

	static void register(final MoaServer server) {
		final FollowupHandlers h;
		try {
			h = new FollowupHandlers(ServerState.loadSeedJson("subscribe_seed.json"));
		} catch (IOException e) {
			throw new IllegalStateException("subscribe_seed.json", e);
		}
		synchronized (FollowupHandlers.class) {
			instances.put(server, h);
		}
		server.register(ActionCodes.GET_FOLLOWUPS_OF_OTHERS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.followupsOfOthers(session.pid, h.wire.parseFrom(body, PB_GetFollowupsOfOthersReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.FOLLOWUP_SAVE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.saveTalk(session.pid, h.wire.parseFrom(body, PB_CusTalk.class)).toByteArray();
			}
		});
		server.register(ActionCodes.FOLLOWUP_DELETE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.deleteTalk(session.pid, h.wire.parseFrom(body, PB_CusTalk.class)).toByteArray();
			}
		});
		for (final int action : new int[] { ActionCodes.LEGWORK_SAVE, ActionCodes.LEGWORK_STATISTICS, ActionCodes.LEGWORK_LIST,
				ActionCodes.FOLLOWUPS_OF_CUSTOMER, ActionCodes.LEGWORK_SETTING, ActionCodes.LEGWORK_SETTING_SAVE, ActionCodes.LEGWORK_DELETE,
				ActionCodes.LEGWORK_ADD_MEMBERS }) {
			server.register(action, true, new Handler() {
				public byte[] handle(Session session, byte[] body) throws Exception {
					LegWorkService.Req req = h.gson.fromJson(new String(body, StandardCharsets.UTF_8), LegWorkService.Req.class);
					return h.gson.toJson(h.legwork(server, session, action, req)).getBytes(StandardCharsets.UTF_8);
				}
			});
		}
	}

	/** Answers a JSON legwork action of the user. */
	synchronized LegWorkService.Rsp legwork(MoaServer server, Session s, int action, LegWorkService.Req req) throws ServerError {
		LegWorkService.Rsp rsp = new LegWorkService.Rsp();
		if (action == ActionCodes.LEGWORK_SAVE) {
			rsp.item = saveVisit(s.pid, req.item).toLegWork();
		} else if (action == ActionCodes.LEGWORK_STATISTICS) {
			rsp.stat = statistics(server, s, req);
		} else if (action == ActionCodes.FOLLOWUPS_OF_CUSTOMER) {
			rsp.items = new ArrayList<LegWork>();
			rsp.talks = new ArrayList<ComRecord>();
			for (Followup f : followups) {
				if (f.customerId == req.customerId && f.legwork && mayView(server, s, f)) {
					rsp.items.add(f.toLegWork());
				} else if (f.customerId == req.customerId && !f.legwork) {
					List<PB_CusTalk> talk = new ArrayList<PB_CusTalk>();
					f.addTo(talk, null);
					rsp.talks.add(ComRecordConverter.fromProto(talk.get(0)));
				}
			}
		} else if (action == ActionCodes.LEGWORK_SETTING || action == ActionCodes.LEGWORK_SETTING_SAVE) {
			if (!settings.containsKey(s.did)) {
				settings.put(s.did, new int[2]);
			}
			int[] setting = settings.get(s.did);
			if (action == ActionCodes.LEGWORK_SETTING_SAVE && !PermissionHandlers.manages(server, server.getState().user(s.pid), 4)) {
				throw new ServerError(ErrorCodes.NO_PERMISSION);
			} else if (action == ActionCodes.LEGWORK_SETTING_SAVE) {
				setting[0] = req.mode != null ? req.mode.locationTime : setting[0];
				setting[1] = req.revisit != 0 ? req.revisit : setting[1];
			}
			rsp.mode = new LocationMode();
			rsp.mode.locationTime = setting[0];
			rsp.revisit = setting[1];
		} else if (req.serverId > 0) {
			Followup f = visit(req.serverId);
			if (f == null || action == ActionCodes.LEGWORK_DELETE && f.createdBy != s.pid) {
				throw new ServerError(ErrorCodes.RECORD_DELETED);
			}
			if (!mayView(server, s, f)) {
				throw new ServerError(ErrorCodes.NO_PERMISSION);
			}
			if (action == ActionCodes.LEGWORK_DELETE) {
				followups.remove(f);
			}
			for (Long pid : action == ActionCodes.LEGWORK_ADD_MEMBERS && req.pids != null ? req.pids : new ArrayList<Long>()) {
				if (pid != null && !f.members.contains(pid)) {
					f.members.add(pid);
				}
			}
			rsp.item = f.toLegWork();
		} else {
			rsp.items = new ArrayList<LegWork>();
			boolean after = req.lastId == 0;
			for (Followup f : visits(server, s, req)) {
				if (after && rsp.items.size() < req.count) {
					LegWork lw = f.toLegWork();
					lw.customerName = CdaHandlers.of(server).customerName(f.customerId);
					rsp.items.add(lw);
				}
				after |= f.id == req.lastId;
			}
		}
		return rsp;
	}

	private Followup visit(long id) {
		for (Followup f : followups) {
			if (f.legwork && f.id == id) {
				return f;
			}
		}
		return null;
	}

	/**
	 * A visit of the user: without an id a new one (the next id, the user as its author), else the
	 * user's visit of that id with its new content, customer and sign-out. Answers it as kept.
	 */
	Followup saveVisit(long pid, LegWork lw) throws ServerError {
		if (lw == null) {
			throw new ServerError(ErrorCodes.ITEM_NOT_FOUND);
		}
		Followup f;
		if (lw.serverId <= 0) {
			f = new Followup();
			f.legwork = true;
			for (Followup other : followups) {
				f.id = Math.max(f.id, other.id);
			}
			f.id++;
			f.createdBy = pid;
			f.time = lw.lwtime > 0 ? lw.lwtime : System.currentTimeMillis();
			if (lw.mapPosition != null) {
				f.lat = lw.mapPosition.lat;
				f.lon = lw.mapPosition.lon;
				f.mapaddr = lw.mapPosition.mapaddr;
			}
			f.members.addAll(lw.members);
			followups.add(f);
		} else {
			f = visit(lw.serverId);
			if (f == null || f.createdBy != pid) {
				throw new ServerError(ErrorCodes.RECORD_DELETED);
			}
		}
		f.customerId = lw.customerId;
		f.content = lw.content;
		f.locationTimes = lw.locationTimes;
		f.signOutTime = lw.signOutTime;
		f.signOut = lw.signOutPosition;
		sort();
		return f;
	}

	/**
	 * Whether the user may see the visit: his own or one he went on, the company's admin, or one whose
	 * author the company's legwork who-may-view list (PermissionHandlers) lets him view: all, the
	 * author, or the author's department or one above it.
	 */
	private boolean mayView(MoaServer server, Session s, Followup f) {
		ServerState.User u = server.getState().user(s.pid);
		if (f.createdBy == s.pid || f.members.contains(s.pid) || u != null && u.admin) {
			return true;
		}
		JsonObject list = PermissionHandlers.of(server).load(s.did,
				StoreHandlers.json("{\"type\":\"PERMISSION_LEG_WRK\",\"contactId\":" + s.pid + "}"));
		for (JsonElement e : list.getAsJsonArray("data")) {
			LegWorkPermission p = gson.fromJson(e, LegWorkPermission.class);
			boolean group = false;
			for (Long g : p.groupIds == null ? new ArrayList<Long>() : p.groupIds) {
				group |= inDepartment(server, f.createdBy, g);
			}
			if (p.viewsAll() || p.memberIds != null && p.memberIds.contains(f.createdBy) || group) {
				return true;
			}
		}
		return false;
	}

	/** Whether the user's department is the department or one below it. */
	private static boolean inDepartment(MoaServer server, long pid, long department) {
		ServerState.User u = server.getState().user(pid);
		long d = u == null ? 0 : u.deptId;
		while (d != 0 && d != department) {
			long parent = 0;
			for (ServerState.Department dept : server.getState().seed.departments) {
				parent = dept.id == d ? dept.parentId : parent;
			}
			d = parent;
		}
		return d != 0;
	}

	/**
	 * The visits the user may see within [start, end], of the person (when given) or the department
	 * with those below it (when given), placed between the map's corners (when given), newest first.
	 */
	private List<Followup> visits(MoaServer server, Session s, LegWorkService.Req req) {
		List<Followup> out = new ArrayList<Followup>();
		for (Followup f : followups) {
			if (f.legwork && f.time >= req.start && f.time <= req.end && (req.personSid <= 0 || f.createdBy == req.personSid)
					&& (req.departmentSid <= 0 || inDepartment(server, f.createdBy, req.departmentSid)) && inArea(f, req)
					&& mayView(server, s, f)) {
				out.add(f);
			}
		}
		return out;
	}

	/** Whether the visit has a place between the request's map corners; any visit when it names none. */
	private static boolean inArea(Followup f, LegWorkService.Req req) {
		MapPosition a = req.areaStart;
		MapPosition b = req.areaEnd;
		return a == null || b == null || (f.lat != 0 || f.lon != 0) && f.lat >= Math.min(a.lat, b.lat)
				&& f.lat <= Math.max(a.lat, b.lat) && f.lon >= Math.min(a.lon, b.lon) && f.lon <= Math.max(a.lon, b.lon);
	}

	/** The visits the user may see counted by author, most first (then by id), page page of count authors. */
	private LegworkStatVo statistics(MoaServer server, Session s, LegWorkService.Req req) {
		final Map<Long, Integer> counts = new HashMap<Long, Integer>();
		List<Followup> found = visits(server, s, req);
		for (Followup f : found) {
			counts.put(f.createdBy, counts.containsKey(f.createdBy) ? counts.get(f.createdBy) + 1 : 1);
		}
		List<Long> people = new ArrayList<Long>(counts.keySet());
		Collections.sort(people, new Comparator<Long>() {
			public int compare(Long a, Long b) {
				return counts.get(a).equals(counts.get(b)) ? Long.compare(a, b) : counts.get(b) - counts.get(a);
			}
		});
		LegworkStatVo vo = new LegworkStatVo();
		vo.queryKey = req.queryKey != null ? req.queryKey
				: req.start + "-" + req.end + "-" + req.personSid + "-" + req.departmentSid;
		vo.totalCount = found.size();
		vo.personCount = people.size();
		int from = Math.max(0, req.page) * req.count;
		for (Long pid : people.subList(Math.min(from, people.size()), Math.min(people.size(), from + req.count))) {
			LegworkStatVo.StatItem item = new LegworkStatVo.StatItem();
			item.contactSid = pid;
			item.count = counts.get(pid);
			ServerState.User u = server.getState().user(pid);
			item.name = u == null ? null : u.name;
			vo.items.add(item);
		}
		vo.nextPage = from + req.count < people.size() ? req.page + 1 : 0;
		return vo;
	}

	private Followup talk(long id) {
		for (Followup f : followups) {
			if (!f.legwork && f.id == id) {
				return f;
			}
		}
		return null;
	}

	/**
	 * A talk of the user: without an id a new one (the next id, the user as its author), else the
	 * user's talk of that id with its new content. Answers the talk as kept.
	 */
	synchronized PB_CusTalk saveTalk(long pid, PB_CusTalk p) throws ServerError {
		if (p.customer_id == null || p.content == null) {
			throw new ServerError(ErrorCodes.ITEM_NOT_FOUND);
		}
		Followup f;
		if (p.id == null || p.id <= 0) {
			f = new Followup();
			for (Followup other : followups) {
				f.id = Math.max(f.id, other.id);
			}
			f.id++;
			f.createdBy = pid;
			f.time = p.created_time == null ? System.currentTimeMillis() : p.created_time;
			followups.add(f);
		} else {
			f = talk(p.id);
			if (f == null || f.createdBy != pid) {
				throw new ServerError(ErrorCodes.RECORD_DELETED);
			}
		}
		f.customerId = p.customer_id;
		f.salesId = p.sales_id == null ? 0 : p.sales_id;
		f.content = p.content;
		f.attachments = p.attachments == null ? new ArrayList<PB_Attachment>() : new ArrayList<PB_Attachment>(p.attachments);
		sort();
		List<PB_CusTalk> out = new ArrayList<PB_CusTalk>();
		f.addTo(out, new ArrayList<PB_Legwork>());
		return out.get(0);
	}

	/** Deletes the user's talk of the id; answers it as it was. */
	synchronized PB_CusTalk deleteTalk(long pid, PB_CusTalk p) throws ServerError {
		Followup f = p.id == null ? null : talk(p.id);
		if (f == null || f.createdBy != pid) {
			throw new ServerError(ErrorCodes.RECORD_DELETED);
		}
		followups.remove(f);
		List<PB_CusTalk> out = new ArrayList<PB_CusTalk>();
		f.addTo(out, new ArrayList<PB_Legwork>());
		return out.get(0);
	}

	/**
	 * Other users' follow-ups of the type, newest first, older than etime when given, at most count
	 * when given. readpoint_time is the user's read point before this request.
	 */
	synchronized PB_GetFollowupsOfOthersRsp followupsOfOthers(long pid, PB_GetFollowupsOfOthersReq req) {
		PB_FollowUpType type = req.type == null ? PB_FollowUpType.CUSTOMER_FOLLOWUP : req.type;
		List<PB_Legwork> legworks = new ArrayList<PB_Legwork>();
		List<PB_CusTalk> talks = new ArrayList<PB_CusTalk>();
		long newest = 0;
		int n = 0;
		for (Followup f : followups) {
			if (f.createdBy == pid) {
				continue;
			}
			boolean sales = !f.legwork && f.salesId > 0;
			if (sales != (type == PB_FollowUpType.SALESCHANCE_FOLLOWUP)) {
				continue;
			}
			if (req.etime != null && f.time >= req.etime) {
				continue;
			}
			if (req.count != null && n >= req.count) {
				break;
			}
			n++;
			newest = Math.max(newest, f.time);
			f.addTo(talks, legworks);
		}
		String key = pid + ":" + type;
		Long readPoint = readPoints.get(key);
		if (req.etime == null && newest > (readPoint == null ? 0 : readPoint)) {
			readPoints.put(key, newest);
		}
		PB_GetFollowupsOfOthersRsp rsp = new PB_GetFollowupsOfOthersRsp();
		rsp.result = 0;
		rsp.legworks = legworks;
		rsp.talks = talks;
		rsp.readpoint_time = readPoint == null ? 0L : readPoint;
		return rsp;
	}
}
