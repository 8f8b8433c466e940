package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: work reports (module 36, JSON bodies as WrkReportService sends
 * them): submit a report, get one, list mine (newest report date first, paged by offset/count).
 * The reports are kept in memory; a resubmitted report (serverId set) gets a new version.
 */
public class WorkReportHandlers {

	static final int MODULE = 36;
	static final int SUBMIT = (MODULE << 16) | 1;
	static final int GET = (MODULE << 16) | 9;
	static final int MINE = (MODULE << 16) | 10;

	static final int OK = 0;
	static final int NOT_FOUND = 1;
	static final int NO_RIGHT = 2;
	static final int BAD_REQUEST = 3;

	interface Action {
		JsonObject run(long pid, JsonObject req);
	}

	private final Map<Long, JsonObject> reports = new LinkedHashMap<Long, JsonObject>();
	private long nextId = 9000;

	static void register(MoaServer server) {
		final WorkReportHandlers h = new WorkReportHandlers();
		h.on(server, SUBMIT, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.submit(pid, req);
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
	}

	private void on(MoaServer server, int action, final Action a) {
		server.register(action, true, new Handler() {
			public byte[] handle(Session s, byte[] body) {
				JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				JsonObject rsp;
				synchronized (WorkReportHandlers.this) {
					rsp = a.run(s.pid, req);
				}
				return new Gson().toJson(rsp).getBytes(StandardCharsets.UTF_8);
			}
		});
	}

	static JsonObject result(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("result", code);
		return o;
	}

	static long getLong(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsLong() : 0;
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
		r.add("readerSids", new JsonArray());
		reports.put(id, r);
		JsonObject rsp = result(OK);
		rsp.addProperty("serverId", id);
		rsp.addProperty("version", version);
		return rsp;
	}

	JsonObject get(long pid, JsonObject req) {
		JsonObject r = reports.get(getLong(req, "contactSid"));
		if (r == null) {
			return result(NOT_FOUND);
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
		Collections.sort(mine, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				int c = Long.compare(getLong(b, "reportDate"), getLong(a, "reportDate"));
				return c != 0 ? c : Long.compare(getLong(b, "serverId"), getLong(a, "serverId"));
			}
		});
		long offset = getLong(req, "offset");
		long count = req.has("count") ? getLong(req, "count") : 20;
		JsonArray page = new JsonArray();
		for (int i = (int) offset; i < mine.size() && page.size() < count; i++) {
			page.add(mine.get(i).deepCopy());
		}
		JsonObject rsp = result(OK);
		rsp.add("reportVos", page);
		rsp.addProperty("totalCount", mine.size());
		return rsp;
	}
}
