/*
 * Serves six workflow methods through HttpJsonServer; each handler first resolves the caller from
 * ticket t, which throws NOT_LOGGED_IN when absent, then calls a synchronized method on one shared
 * WorkflowHandlers instance that is also handed to ProcessHandlers. Definitions stay in creation
 * order in defs, with ids counted up from 1001. A user's saved order in userOrder drives
 * loadUserPerm, which lists definitions with status 0 and then the built-in entries, renumbering
 * sortNo as it goes. Lists are cut by firstRecord/maxRecord while total still reports the full
 * count.
 */
package server;

import com.garsadex.pocket.common.error.ErrorCodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's workflow platform (WorkFlowPlatform/srv.action?method=...): the
 * company's process definitions (workflow types) and each user's order of them, kept in memory.
 * Every call carries the session ticket as parameter t; answers are
 * {"success":true|false,"msg":...,"data":...}.
 */
class WorkflowHandlers {

	/** One process definition as saveOrEditProcDefForPhone sends it ("data" object), plus its id. */
	static class ProcessDef {
		String id;
		JsonObject data;
		int sortNo;
	}

	private final ServerState state;
	private final Map<String, ProcessDef> defs = new LinkedHashMap<String, ProcessDef>();
	private final Map<Long, List<String>> userOrder = new HashMap<Long, List<String>>();
	private long nextId = 1001;

	WorkflowHandlers(ServerState state) {
		this.state = state;
	}

	static void register(MoaServer server) {
		final WorkflowHandlers w = new WorkflowHandlers(server.getState());
		HttpJsonServer http = server.getHttp();
		http.register("loadAllProcessesForPhone", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return w.loadAll(w.user(p), p);
			}
		});
		http.register("loadUserPermProcesses", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return w.loadUserPerm(w.user(p), p);
			}
		});
		http.register("saveOrEditProcDefForPhone", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				w.user(p);
				return w.save(body);
			}
		});
		http.register("loadProcessDefForPhone", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				w.user(p);
				return w.loadDef(p.get("processDefineId"));
			}
		});
		http.register("deleteProcessForPhone", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				w.user(p);
				return w.delete(p.get("processDefineId"));
			}
		});
		http.register("setUserPermProcessesSort", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return w.sort(w.user(p), body);
			}
		});
		// process instances of these definitions
		ProcessHandlers.register(server, w);
	}

	/** The signed-in user of the ticket in parameter t. */
	ServerState.User user(Map<String, String> p) throws ServerError {
		ServerState.Ticket t = state.ticket(p.get("t"));
		ServerState.User u = t == null ? null : state.user(t.pid);
		if (u == null) {
			throw new ServerError(ErrorCodes.NOT_LOGGED_IN);
		}
		return u;
	}

	static JsonObject ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		if (data != null) {
			o.add("data", data);
		}
		return o;
	}

	static JsonObject fail(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("msg", msg);
		return o;
	}

	private static JsonObject summary(ProcessDef d, int sortNo) {
		JsonObject o = new JsonObject();
		o.addProperty("processDefineId", d.id);
		o.addProperty("processTypeId", str(d.data, "processTypeId", "0"));
		o.addProperty("processName", str(d.data, "name", ""));
		o.addProperty("status", Integer.parseInt(str(d.data, "status", "0")));
		o.addProperty("sortNo", sortNo);
		return o;
	}

	private static String str(JsonObject o, String key, String dflt) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || e.getAsString().length() == 0 ? dflt : e.getAsString();
	}

	/** firstRecord/maxRecord window over list */
	private static JsonObject page(List<JsonObject> list, Map<String, String> p) {
		int first = intParam(p, "firstRecord", 0);
		int max = intParam(p, "maxRecord", Integer.MAX_VALUE);
		JsonArray arr = new JsonArray();
		for (int i = Math.max(first, 0); i < list.size() && arr.size() < max; i++) {
			arr.add(list.get(i));
		}
		JsonObject data = new JsonObject();
		data.add("processList", arr);
		data.addProperty("total", list.size());
		return data;
	}

	private static int intParam(Map<String, String> p, String key, int dflt) {
		try {
			return Integer.parseInt(p.get(key));
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** All definitions of the company, in the order they were created. */
	synchronized JsonObject loadAll(ServerState.User u, Map<String, String> p) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (ProcessDef d : defs.values()) {
			list.add(summary(d, d.sortNo));
		}
		return ok(page(list, p));
	}

	/** The enabled definitions the user may start, in the user's own order (new ones last), then the built-in ones. */
	synchronized JsonObject loadUserPerm(ServerState.User u, Map<String, String> p) {
		List<ProcessDef> ordered = new ArrayList<ProcessDef>();
		List<String> order = userOrder.get(u.pid);
		if (order != null) {
			for (String id : order) {
				ProcessDef d = defs.get(id);
				if (d != null) {
					ordered.add(d);
				}
			}
		}
		for (ProcessDef d : defs.values()) {
			if (!ordered.contains(d)) {
				ordered.add(d);
			}
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (ProcessDef d : ordered) {
			if ("0".equals(str(d.data, "status", "0"))) {
				list.add(summary(d, list.size()));
			}
		}
		// then the built-in applications, each under its permType
		for (String b : ProcessHandlers.BUILTIN_OFFERED) {
			JsonObject o = new JsonObject();
			o.addProperty("processDefineId", b);
			o.addProperty("processTypeId", b);
			o.addProperty("processName", ProcessHandlers.BUILTIN_NAMES.get(b));
			o.addProperty("status", 0);
			o.addProperty("sortNo", list.size());
			list.add(o);
		}
		return ok(page(list, p));
	}

	/** Creates (empty id) or replaces a definition; the name must not be empty. */
	synchronized JsonObject save(String body) {
		JsonObject data;
		try {
			data = new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("data");
		} catch (RuntimeException e) {
			data = null;
		}
		if (data == null) {
			return fail("请求格式错误");
		}
		if (str(data, "name", "").trim().length() == 0) {
			return fail("流程名称不能为空");
		}
		String id = str(data, "id", "");
		ProcessDef d = defs.get(id);
		if (d == null) {
			if (id.length() > 0) {
				return fail("流程不存在");
			}
			d = new ProcessDef();
			d.id = String.valueOf(nextId++);
			d.sortNo = defs.size();
			defs.put(d.id, d);
		}
		data.addProperty("id", d.id);
		d.data = data;
		JsonObject r = new JsonObject();
		r.addProperty("processDefineId", d.id);
		return ok(r);
	}

	synchronized JsonObject loadDef(String id) {
		ProcessDef d = id == null ? null : defs.get(id);
		if (d == null) {
			return fail("流程不存在");
		}
		JsonObject data = d.data.deepCopy();
		data.addProperty("processDefineId", d.id);
		return ok(data);
	}

	synchronized JsonObject delete(String id) {
		if (id == null || defs.remove(id) == null) {
			return fail("流程不存在");
		}
		return ok(null);
	}

	/** {"defineSortIds":[id...]}: the user's order of the definitions he may start. */
	synchronized JsonObject sort(ServerState.User u, String body) {
		JsonArray ids;
		try {
			ids = new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("defineSortIds");
		} catch (RuntimeException e) {
			ids = null;
		}
		if (ids == null) {
			return fail("请求格式错误");
		}
		List<String> order = new ArrayList<String>();
		for (JsonElement e : ids) {
			String id = e.getAsString();
			if (!defs.containsKey(id)) {
				return fail("流程不存在");
			}
			order.add(id);
		}
		userOrder.put(u.pid, order);
		return ok(null);
	}
}
