package server;

import static server.TaskHandlers.getLong;
import static server.TaskHandlers.result;

import server.TaskHandlers.Action;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;
import com.garsadex.pocket.protobuf.PB_SubGetRecordsReq;
import com.garsadex.pocket.protobuf.PB_SubGetRecordsRsp;
import com.garsadex.pocket.protobuf.PB_Subscription;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the backend server: work reports (module 36, JSON bodies as WrkReportService sends
 * them): submit a report, get one, list mine (newest report date first, paged by offset/count),
 * search by content.
 * The reports are kept in memory; a resubmitted report (serverId set) gets a new version.
 * A report is copied to every other user of the company (the users of ServerState); reading one
 * (GET) marks it read. The statistics count, per user or department of the seed, the reports of a
 * type whose report date (the start of its day, week or month) falls in the asked range. A report
 * is "commented" for a reader who has replied to it (replies of type WORKREPORT, as the replies
 * part of the stand-in keeps them).
 */
public class WorkReportHandlers {

	static final int MODULE = 36;
	static final int SUBMIT = (MODULE << 16) | 1;
	static final int SUBMIT_STAT = (MODULE << 16) | 2;
	static final int PERIOD_STAT = (MODULE << 16) | 3;
	static final int CC_REPORTS = (MODULE << 16) | 4;
	static final int PERSONAL_STAT = (MODULE << 16) | 5;
	static final int STAFF_STAT = (MODULE << 16) | 6;
	static final int DEPART_STAT = (MODULE << 16) | 7;
	static final int RECEIVED = (MODULE << 16) | 8;
	static final int GET = (MODULE << 16) | 9;
	static final int MINE = (MODULE << 16) | 10;
	static final int PERIOD_REPORTS = (MODULE << 16) | 11;
	static final int SEARCH = (MODULE << 16) | 12;

	static final String[] TYPES = { "DAILY", "WEEKLY", "MONTHLY" };
	static final String[] NAMES = { "日报", "周报", "月报" };
	static final int COMMENT_DONE = 2;

	static final int OK = 0;
	static final int NOT_FOUND = 1;
	static final int NO_RIGHT = 2;
	static final int BAD_REQUEST = 3;

	private final Map<Long, JsonObject> reports = new LinkedHashMap<Long, JsonObject>();
	private long nextId = 9000;
	private final ServerState state;

	WorkReportHandlers(ServerState state) {
		this.state = state;
	}

	static void register(MoaServer server) {
		final WorkReportHandlers h = new WorkReportHandlers(server.getState());
		h.on(server, SUBMIT_STAT, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.submitStat(req);
			}
		});
		h.on(server, PERIOD_STAT, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.periodStat(req);
			}
		});
		h.on(server, CC_REPORTS, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.ccReports(pid, req);
			}
		});
		h.on(server, PERSONAL_STAT, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.personalStat(req);
			}
		});
		h.on(server, STAFF_STAT, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.staffStat(req);
			}
		});
		h.on(server, DEPART_STAT, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.departStat(req);
			}
		});
		server.register(RECEIVED, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				Set<Long> commented = h.commentedBy(server, s);
				JsonObject rsp;
				synchronized (h) {
					rsp = h.received(s.pid, req, commented);
				}
				return new Gson().toJson(rsp).getBytes(StandardCharsets.UTF_8);
			}
		});
		h.on(server, PERIOD_REPORTS, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.periodReports(pid, req);
			}
		});
		server.register(SUBMIT, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				JsonObject rsp;
				JsonObject sent;
				synchronized (h) {
					rsp = h.submit(s.pid, req);
					sent = getLong(rsp, "version") == 1 ? h.reports.get(getLong(rsp, "serverId")).deepCopy() : null;
				}
				if (sent != null) {
					h.tellReaders(server, sent);
				}
				return new Gson().toJson(rsp).getBytes(StandardCharsets.UTF_8);
			}
		});
		h.on(server, GET, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.get(pid, req);
			}
		});
		h.on(server, MINE, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.mine(pid, req);
			}
		});
		h.on(server, SEARCH, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.search(pid, req);
			}
		});
	}

	private void on(MoaServer server, int action, final Action a) {
		TaskHandlers.onJson(server, action, this, a);
	}

	JsonObject submit(long pid, JsonObject req) {
		if (!req.has("report")) {
			return result(BAD_REQUEST);
		}
		JsonObject in = req.getAsJsonObject("report");
		long id = getLong(in, "serverId");
		int version = 1;
		if (id > 0) {
			JsonObject old = reports.get(id);
			if (old == null) {
				return result(NOT_FOUND);
			}
			if (getLong(old, "senderSid") != pid) {
				return result(NO_RIGHT);
			}
			version = old.get("version").getAsInt() + 1;
		} else {
			id = nextId++;
		}
		JsonObject r = new JsonObject();
		r.addProperty("serverId", id);
		r.addProperty("version", version);
		r.addProperty("senderSid", pid);
		r.add("reportType", in.has("reportType") ? in.get("reportType") : new Gson().toJsonTree("DAILY"));
		r.addProperty("reportDate", getLong(in, "reportDate"));
		if (in.has("content")) {
			r.add("content", in.get("content"));
		}
		// a template's fields, as the client filled them (a JSON array in formJson), and the pictures' JSON
		if (in.has("formJson")) {
			r.add("formFields", JsonParser.parseString(in.get("formJson").getAsString()));
		}
		if (in.has("pictures")) {
			r.add("firstExtraList", in.get("pictures"));
		}
		r.add("readerSids", new JsonArray());
		reports.put(id, r);
		JsonObject rsp = result(OK);
		rsp.addProperty("serverId", id);
		rsp.addProperty("version", version);
		return rsp;
	}

	/**
	 * A new report reaches the other users of the company: the subscription account 7 (收到的汇报; the app clears
	 * its unread count when 收到的报告 opens) writes so, from its public account, to each of them who has the
	 * account, as the IM part of the stand-in hands a message on.
	 */
	void tellReaders(MoaServer server, JsonObject r) throws Exception {
		long sender = getLong(r, "senderSid");
		JsonObject text = new JsonObject();
		text.addProperty("text", state.user(sender).name + "发来了" + NAMES[Arrays.asList(TYPES).indexOf(r.get("reportType").getAsString())]);
		PB_Attachment att = new PB_Attachment();
		att.type = 10001;
		att.typeinfo = ByteString.of("text".getBytes(StandardCharsets.UTF_8));
		att.value = ByteString.of(text.toString().getBytes(StandardCharsets.UTF_8));
		PB_SubGetRecordsReq ask = new PB_SubGetRecordsReq();
		ask.subs = Arrays.asList(new PB_Subscription());
		ask.subs.get(0).id = 7L;
		for (ServerState.User u : state.seed.users) {
			Session reader = new Session(null, null);
			reader.pid = u.pid;
			List<PB_Subscription> has = new Wire().parseFrom(server.handler(ActionCodes.SUB_GET_RECORDS).handle(reader,
					ask.toByteArray()), PB_SubGetRecordsRsp.class).subs;
			if (u.pid != sender && has != null && !has.isEmpty() && has.get(0).status == 1) {
				Session account = new Session(null, null);
				account.pid = has.get(0).im_pid;
				account.did = state.seed.company.did;
				PB_ImPostUserMsgReq post = new PB_ImPostUserMsgReq();
				post.msg = new PB_ImUserMessage();
				post.msg.to_pid = u.pid;
				post.msg.atts = Arrays.asList(att);
				server.handler(ActionCodes.IM_POST_USER_MSG).handle(account, post.toByteArray());
			}
		}
	}

	JsonObject get(long pid, JsonObject req) {
		JsonObject r = reports.get(getLong(req, "contactSid"));
		if (r == null) {
			return result(NOT_FOUND);
		}
		JsonArray readers = r.getAsJsonArray("readerSids");
		if (getLong(r, "senderSid") != pid && !readers.contains(new JsonPrimitive(pid))) {
			readers.add(pid);
		}
		JsonObject rsp = result(OK);
		rsp.add("reportVo", r.deepCopy());
		return rsp;
	}

	JsonObject mine(long pid, JsonObject req) {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonObject r : reports.values()) {
			if (getLong(r, "senderSid") == pid) {
				mine.add(r);
			}
		}
		return newestFirst(mine, getLong(req, "offset"), req.has("count") ? getLong(req, "count") : 20, "reportVos");
	}

	/** The reports of the given type (an ordinal; negative for any), oldest first. */
	private List<JsonObject> ofType(int type) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : reports.values()) {
			if (type < 0 || (type < TYPES.length && TYPES[type].equals(r.get("reportType").getAsString()))) {
				list.add(r);
			}
		}
		return list;
	}

	private static int type(JsonObject req) {
		return req.has("type") && !req.get("type").isJsonNull() ? req.get("type").getAsInt() : -1;
	}

	/** The report dates of one user's reports in [start, end] (end 0: no end). */
	private List<Long> submitTimes(long sid, int type, long start, long end) {
		List<Long> times = new ArrayList<Long>();
		for (JsonObject r : ofType(type)) {
			long date = getLong(r, "reportDate");
			if (getLong(r, "senderSid") == sid && date >= start && (end <= 0 || date <= end)) {
				times.add(date);
			}
		}
		return times;
	}

	private static Set<Long> ids(JsonObject req, String name) {
		Set<Long> set = new TreeSet<Long>();
		if (req.has(name) && req.get(name).isJsonArray()) {
			for (int i = 0; i < req.getAsJsonArray(name).size(); i++) {
				set.add(req.getAsJsonArray(name).get(i).getAsLong());
			}
		}
		return set;
	}

	private static JsonObject newestFirst(List<JsonObject> list, long offset, long count, String field) {
		Collections.sort(list, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int c = Long.compare(getLong(b, "reportDate"), getLong(a, "reportDate"));
				return c != 0 ? c : Long.compare(getLong(b, "serverId"), getLong(a, "serverId"));
			}
		});
		JsonObject rsp = result(OK);
		rsp.add(field, page(list, offset, count));
		rsp.addProperty("totalCount", list.size());
		return rsp;
	}

	/** Copies of up to count items (all when count is 0) of list from offset on. */
	private static JsonArray page(List<JsonObject> list, long offset, long count) {
		JsonArray page = new JsonArray();
		for (int i = (int) offset; i < list.size() && (count <= 0 || page.size() < count); i++) {
			page.add(list.get(i).deepCopy());
		}
		return page;
	}

	/** Reports copied to me (written by another user of the company), before endTime when set. */
	JsonObject ccReports(long pid, JsonObject req) {
		long before = getLong(req, "endTime");
		JsonArray out = new JsonArray();
		for (JsonObject r : ofType(type(req))) {
			if (getLong(r, "senderSid") != pid && state.user(getLong(r, "senderSid")) != null
					&& (before <= 0 || getLong(r, "reportDate") < before)) {
				JsonObject c = new JsonObject();
				c.addProperty("senderSid", getLong(r, "senderSid"));
				c.addProperty("reportDate", getLong(r, "reportDate"));
				c.addProperty("read", r.getAsJsonArray("readerSids").contains(new JsonPrimitive(pid)));
				out.add(c);
			}
		}
		JsonObject rsp = result(OK);
		rsp.add("reports", out);
		return rsp;
	}

	/** The reports of one period (report date equal to its start) copied to me, of one sender when set. */
	JsonObject periodReports(long pid, JsonObject req) {
		long start = getLong(req, "startTime");
		long sender = getLong(req, "contactSid");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : ofType(type(req))) {
			long from = getLong(r, "senderSid");
			if (from != pid && getLong(r, "reportDate") == start && (sender <= 0 || from == sender)) {
				list.add(r);
			}
		}
		return newestFirst(list, 0, 0, "reportVos");
	}

	/** My reports and those copied to me whose content holds the keyword, newest first; paged. */
	JsonObject search(long pid, JsonObject req) {
		String word = req.has("keyword") ? req.get("keyword").getAsString() : "";
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject r : ofType(-1)) {
			long from = getLong(r, "senderSid");
			if ((from == pid || state.user(from) != null) && r.has("content") && r.get("content").getAsString().contains(word)) {
				list.add(r);
			}
		}
		return newestFirst(list, getLong(req, "offset"), getLong(req, "count"), "reportVos");
	}

	/** The reports that s's user has replied to, asked of the replies part of the stand-in. */
	Set<Long> commentedBy(MoaServer server, Session s) throws Exception {
		JsonObject ask = new JsonObject();
		ask.addProperty("type", "WORKREPORT");
		JsonArray ids = new JsonArray();
		synchronized (this) {
			for (Long id : reports.keySet()) {
				ids.add(id);
			}
		}
		ask.add("subSids", ids);
		byte[] answer = server.handler(ReplyHandlers.LIST).handle(s, ask.toString().getBytes(StandardCharsets.UTF_8));
		JsonObject rsp = JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
		Set<Long> done = new TreeSet<Long>();
		if (rsp.has("items")) {
			for (JsonElement e : rsp.getAsJsonArray("items")) {
				if (String.valueOf(s.pid).equals(e.getAsJsonObject().get("createdBy").getAsString())) {
					done.add(getLong(e.getAsJsonObject(), "subSid"));
				}
			}
		}
		return done;
	}

	/** Reports one sender copied to me: all, those I did not comment on (COMMENT_NONE) or those I did (COMMENT_DONE). */
	JsonObject received(long pid, JsonObject req, Set<Long> commented) {
		long sender = getLong(req, "contactSid");
		long filter = getLong(req, "commentFilter");
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (sender != pid) {
			for (JsonObject r : ofType(-1)) {
				boolean done = commented.contains(getLong(r, "serverId"));
				if (getLong(r, "senderSid") == sender && (filter == 0 || (filter == COMMENT_DONE) == done)) {
					list.add(r);
				}
			}
		}
		return newestFirst(list, getLong(req, "offset"), getLong(req, "count"), "reportVos");
	}

	JsonObject personalStat(JsonObject req) {
		JsonObject rsp = result(OK);
		rsp.add("submitTimes", new Gson().toJsonTree(submitTimes(getLong(req, "contactSid"), type(req),
				getLong(req, "startTime"), getLong(req, "endTime"))));
		return rsp;
	}

	/** Per user (of the asked departments, or all), the days they reported in the range; paged. */
	JsonObject staffStat(JsonObject req) {
		Set<Long> departs = ids(req, "departIds");
		int type = type(req);
		long start = getLong(req, "startTime");
		long end = getLong(req, "endTime");
		List<JsonObject> all = new ArrayList<JsonObject>();
		int reportCount = 0;
		for (ServerState.User u : state.seed.users) {
			if (!departs.isEmpty() && !departs.contains(u.deptId)) {
				continue;
			}
			List<Long> days = submitTimes(u.pid, type, start, end);
			reportCount += days.size();
			JsonObject st = new JsonObject();
			st.addProperty("contactSid", u.pid);
			st.add("submitDays", new Gson().toJsonTree(days));
			all.add(st);
		}
		JsonObject rsp = result(OK);
		rsp.addProperty("staffCount", all.size());
		rsp.addProperty("reportCount", reportCount);
		rsp.add("staffStats", page(all, getLong(req, "offset"), getLong(req, "count")));
		return rsp;
	}

	/** Per department, how many of its users reported in the range. */
	JsonObject departStat(JsonObject req) {
		JsonArray out = new JsonArray();
		for (ServerState.Department d : state.seed.departments) {
			int n = 0;
			for (ServerState.User u : state.seed.users) {
				if (u.deptId == d.id && !submitTimes(u.pid, type(req), getLong(req, "startTime"), getLong(req, "endTime")).isEmpty()) {
					n++;
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("groupSid", d.id);
			o.addProperty("count", n);
			out.add(o);
		}
		JsonObject rsp = result(OK);
		rsp.add("departStats", out);
		return rsp;
	}

	/** The start of the period after the one starting at start (local time, as the client counts). */
	private static long nextPeriod(int type, long start) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(start);
		c.add(type == 1 ? java.util.Calendar.WEEK_OF_YEAR : type == 2 ? java.util.Calendar.MONTH : java.util.Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	private long submittedAt(long sid, int type, long start) {
		List<Long> times = submitTimes(sid, type, start, nextPeriod(type, start) - 1);
		return times.isEmpty() ? 0 : times.get(0);
	}

	/** Per department, who did and who did not report in the period starting at startTime. */
	JsonObject periodStat(JsonObject req) {
		int type = type(req);
		long start = getLong(req, "startTime");
		JsonArray out = new JsonArray();
		for (ServerState.Department d : state.seed.departments) {
			JsonObject g = new JsonObject();
			JsonArray sids = new JsonArray();
			int done = 0;
			for (ServerState.User u : state.seed.users) {
				if (u.deptId == d.id) {
					sids.add(u.pid);
					if (submittedAt(u.pid, type, start) > 0) {
						done++;
					}
				}
			}
			g.addProperty("groupSid", d.id);
			g.add("contactSids", sids);
			g.addProperty("submitCount", done);
			g.addProperty("unsubmitCount", sids.size() - done);
			out.add(g);
		}
		JsonObject rsp = result(OK);
		rsp.add("groupStats", out);
		return rsp;
	}

	/**
	 * The users who did (submitStatus 0) or did not report in the period, grouped per department,
	 * of the asked departments or users, leaving out excludeSids; users paged by offset/count.
	 */
	JsonObject submitStat(JsonObject req) {
		int type = type(req);
		long start = getLong(req, "startTime");
		boolean submitted = getLong(req, "submitStatus") == 0;
		Set<Long> departs = ids(req, "departIds");
		Set<Long> only = ids(req, "contactSids");
		Set<Long> exclude = ids(req, "excludeSids");
		List<ServerState.User> hits = new ArrayList<ServerState.User>();
		for (ServerState.User u : state.seed.users) {
			if ((!departs.isEmpty() && !departs.contains(u.deptId)) || (!only.isEmpty() && !only.contains(u.pid))
					|| exclude.contains(u.pid) || (submittedAt(u.pid, type, start) > 0) != submitted) {
				continue;
			}
			hits.add(u);
		}
		long offset = getLong(req, "offset");
		long count = getLong(req, "count");
		Map<Long, JsonObject> groups = new LinkedHashMap<Long, JsonObject>();
		for (int i = (int) offset; i < hits.size() && (count <= 0 || i < offset + count); i++) {
			ServerState.User u = hits.get(i);
			JsonObject g = groups.get(u.deptId);
			if (g == null) {
				g = new JsonObject();
				g.addProperty("groupSid", u.deptId);
				g.add("items", new JsonArray());
				groups.put(u.deptId, g);
			}
			JsonObject item = new JsonObject();
			item.addProperty("contactSid", u.pid);
			item.addProperty("submitTime", submittedAt(u.pid, type, start));
			g.getAsJsonArray("items").add(item);
		}
		JsonObject rsp = result(OK);
		rsp.addProperty("totalCount", hits.size());
		JsonArray stats = new JsonArray();
		for (JsonObject g : groups.values()) {
			stats.add(g);
		}
		rsp.add("stats", stats);
		return rsp;
	}
}
