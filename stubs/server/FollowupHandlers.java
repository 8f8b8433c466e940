package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_CusTalk;
import com.garsadex.pocket.protobuf.PB_FollowUpType;
import com.garsadex.pocket.protobuf.PB_GetFollowupsOfOthersReq;
import com.garsadex.pocket.protobuf.PB_GetFollowupsOfOthersRsp;
import com.garsadex.pocket.protobuf.PB_Legwork;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.wire.Wire;

import java.io.IOException;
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
 * memory with the talks the app saves (FOLLOWUP_SAVE, new ones get the next id) or deletes; the
 * customer analysis (CdaHandlers) counts the same list. Each user's read point per follow-up type
 * moves to the newest follow-up on a first page.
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
				talks.add(p);
			}
		}
	}

	private static final Map<MoaServer, FollowupHandlers> instances = new WeakHashMap<MoaServer, FollowupHandlers>();

	private final Wire wire = new Wire();
	/** newest first; read without a lock by CdaHandlers */
	final List<Followup> followups = new CopyOnWriteArrayList<Followup>();
	/** pid + ":" + type -> the user's read point */
	private final Map<String, Long> readPoints = new HashMap<String, Long>();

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

	static void register(MoaServer server) {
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
