package server;

import com.garsadex.pocket.common.error.ErrorCodes;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: tasks (module 35, JSON bodies as TaskNetApi sends them): create
 * (a sub-task when parentServerId is set), modify the fields named in ctrl, delete (with the
 * sub-tasks), finish and restart, detail, list by version, members, creation rule. The tasks are
 * kept in memory; each change bumps the task's version. A user sees the tasks he created, heads or
 * is a member of. The creation rule (set by the admin) says who may create a task's sub-tasks.
 */
public class TaskHandlers {

	static final int MODULE = 35;
	static final int FINISH = (MODULE << 16) | 1;
	static final int DELETE = (MODULE << 16) | 2;
	static final int CREATE = (MODULE << 16) | 3;
	static final int UPDATE = (MODULE << 16) | 4;
	static final int DETAIL = (MODULE << 16) | 5;
	static final int LIST = (MODULE << 16) | 6;
	static final int SYNC = (MODULE << 16) | 7;
	static final int RESTART = (MODULE << 16) | 8;
	static final int DELETE_MEMBER = (MODULE << 16) | 9;
	static final int ADD_MEMBERS = (MODULE << 16) | 10;
	static final int GET_RULE = (MODULE << 16) | 12;
	static final int SET_RULE = (MODULE << 16) | 13;
	static final int SEARCH = (MODULE << 16) | 14;

	static final int OK = 0;
	static final int NOT_FOUND = 1;
	static final int NO_RIGHT = ErrorCodes.NO_PERMISSION;
	static final int BAD_REQUEST = 3;

	static final String HANDING = "TS_HANDING";
	static final String FINISHED = "TS_FINISHED";

	interface Action {
		JsonObject run(long pid, JsonObject req);
	}

	private final Map<Long, JsonObject> tasks = new LinkedHashMap<Long, JsonObject>();
	/** The company's task rule, set by the admin: 0 anyone in a task may create its sub-tasks, 1 only its creator and heads. */
	private int rule;
	private long nextId = 5000;
	private long nextFinishId = 1;

	static void register(MoaServer server) {
		final TaskHandlers h = new TaskHandlers();
		h.on(server, CREATE, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.create(pid, req);
			}
		});
		h.on(server, UPDATE, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.update(pid, req);
			}
		});
		h.on(server, DELETE, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.delete(pid, req);
			}
		});
		h.on(server, FINISH, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.setStatus(pid, req, FINISHED);
			}
		});
		h.on(server, RESTART, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.setStatus(pid, req, HANDING);
			}
		});
		h.on(server, DETAIL, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.detail(pid, req);
			}
		});
		h.on(server, LIST, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.list(pid, req);
			}
		});
		h.on(server, SYNC, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.sync(pid, req);
			}
		});
		h.on(server, DELETE_MEMBER, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.deleteMember(pid, req);
			}
		});
		h.on(server, ADD_MEMBERS, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.addMembers(pid, req);
			}
		});
		h.on(server, SEARCH, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				return h.search(pid, req);
			}
		});
		h.on(server, GET_RULE, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				JsonObject rsp = result(OK);
				rsp.addProperty("rule", h.rule);
				return rsp;
			}
		});
		final ServerState state = server.getState();
		h.on(server, SET_RULE, new Action() {
			public JsonObject run(long pid, JsonObject req) {
				ServerState.User u = state.user(pid);
				if (u == null || !u.admin) {
					return result(NO_RIGHT);
				}
				h.rule = req.has("rule") ? req.get("rule").getAsInt() : 0;
				return result(OK);
			}
		});
	}

	private void on(MoaServer server, int action, final Action a) {
		onJson(server, action, this, a);
	}

	/** Registers a JSON action: the body is a JSON object, the answer too; one action at a time per lock. */
	static void onJson(MoaServer server, int action, final Object lock, final Action a) {
		server.register(action, true, new Handler() {
			public byte[] handle(Session s, byte[] body) {
				JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
				JsonObject rsp;
				synchronized (lock) {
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

	static boolean hasContact(JsonObject task, String list, long pid) {
		if (!task.has(list) || !task.get(list).isJsonArray()) {
			return false;
		}
		for (JsonElement e : task.getAsJsonArray(list)) {
			if (getLong(e.getAsJsonObject(), "serverId") == pid) {
				return true;
			}
		}
		return false;
	}

	static boolean isCreator(JsonObject task, long pid) {
		return task.has("createPerson") && getLong(task.getAsJsonObject("createPerson"), "serverId") == pid;
	}

	/** The creator, a head or a member sees the task; a sub-task's people also see its parent. */
	boolean visible(JsonObject task, long pid) {
		if (isCreator(task, pid) || hasContact(task, "headContacts", pid) || hasContact(task, "memberContacts", pid)) {
			return true;
		}
		for (JsonObject t : tasks.values()) {
			if (getLong(t, "parentServerId") == getLong(task, "serverId") && visible(t, pid)) {
				return true;
			}
		}
		return false;
	}

	/** Creator and heads may change and finish a task. */
	static boolean canManage(JsonObject task, long pid) {
		return isCreator(task, pid) || hasContact(task, "headContacts", pid);
	}

	private void bump(JsonObject task) {
		task.addProperty("version", task.get("version").getAsInt() + 1);
	}

	private JsonArray childIds(long id) {
		JsonArray a = new JsonArray();
		for (JsonObject t : tasks.values()) {
			if (getLong(t, "parentServerId") == id) {
				a.add(t.get("serverId"));
			}
		}
		return a;
	}

	/** The task as sent, with its sub-task ids. */
	private JsonObject out(JsonObject task) {
		JsonObject o = task.deepCopy();
		o.add("childTaskIds", childIds(getLong(task, "serverId")));
		return o;
	}

	JsonObject create(long pid, JsonObject req) {
		if (!req.has("task")) {
			return result(BAD_REQUEST);
		}
		JsonObject in = req.getAsJsonObject("task");
		long parent = getLong(in, "parentServerId");
		if (parent > 0) {
			JsonObject p = tasks.get(parent);
			if (p == null) {
				return result(NOT_FOUND);
			}
			if (!canManage(p, pid) && (rule != 0 || !visible(p, pid))) {
				return result(NO_RIGHT);
			}
		}
		JsonObject t = in.deepCopy();
		long id = nextId++;
		t.addProperty("serverId", id);
		t.addProperty("version", 1);
		t.addProperty("createTime", System.currentTimeMillis());
		t.addProperty("taskStatue", HANDING);
		t.addProperty("finishId", 0);
		t.addProperty("finishTime", 0);
		t.remove("id");
		t.remove("ctrl");
		if (!t.has("createPerson")) {
			JsonObject c = new JsonObject();
			c.addProperty("serverId", pid);
			t.add("createPerson", c);
		} else {
			t.getAsJsonObject("createPerson").addProperty("serverId", pid);
		}
		tasks.put(id, t);
		if (parent > 0) {
			bump(tasks.get(parent));
		}
		JsonObject rsp = result(OK);
		rsp.add("task", out(t));
		return rsp;
	}

	JsonObject update(long pid, JsonObject req) {
		JsonObject in = req.has("task") ? req.getAsJsonObject("task") : null;
		JsonObject t = in == null ? null : tasks.get(getLong(in, "serverId"));
		if (t == null) {
			return result(NOT_FOUND);
		}
		if (!canManage(t, pid)) {
			return result(NO_RIGHT);
		}
		String ctrl = in.has("ctrl") ? in.get("ctrl").getAsString() : "";
		for (String f : ctrl.trim().split("\\s+")) {
			if ("CONTENT".equals(f)) {
				copy(in, t, "taskContent");
			} else if ("DEADLINE".equals(f)) {
				copy(in, t, "deadTime");
			} else if ("HEAD".equals(f)) {
				copy(in, t, "headContacts");
			} else if ("MEMBER".equals(f)) {
				copy(in, t, "memberContacts");
			} else if ("ATTR".equals(f)) {
				copy(in, t, "attachments");
				copy(in, t, "files");
			}
		}
		bump(t);
		JsonObject rsp = result(OK);
		rsp.addProperty("version", t.get("version").getAsLong());
		return rsp;
	}

	static void copy(JsonObject from, JsonObject to, String name) {
		if (from.has(name)) {
			to.add(name, from.get(name));
		} else {
			to.remove(name);
		}
	}

	private void removeWithChildren(long id) {
		tasks.remove(id);
		for (JsonElement c : childIds(id)) {
			removeWithChildren(c.getAsLong());
		}
	}

	JsonObject delete(long pid, JsonObject req) {
		if (!req.has("taskIds")) {
			return result(BAD_REQUEST);
		}
		for (JsonElement e : req.getAsJsonArray("taskIds")) {
			JsonObject t = tasks.get(e.getAsLong());
			if (t != null && !isCreator(t, pid)) {
				return result(NO_RIGHT);
			}
		}
		for (JsonElement e : req.getAsJsonArray("taskIds")) {
			JsonObject t = tasks.get(e.getAsLong());
			if (t != null) {
				JsonObject parent = tasks.get(getLong(t, "parentServerId"));
				removeWithChildren(e.getAsLong());
				if (parent != null) {
					bump(parent);
				}
			}
		}
		return result(OK);
	}

	JsonObject setStatus(long pid, JsonObject req, String status) {
		JsonObject t = tasks.get(getLong(req, "taskId"));
		if (t == null) {
			return result(NOT_FOUND);
		}
		if (!canManage(t, pid)) {
			return result(NO_RIGHT);
		}
		if (!status.equals(t.get("taskStatue").getAsString())) {
			t.addProperty("taskStatue", status);
			if (FINISHED.equals(status)) {
				t.addProperty("finishId", nextFinishId++);
				t.addProperty("finishTime", System.currentTimeMillis());
			} else {
				t.addProperty("finishId", 0);
				t.addProperty("finishTime", 0);
			}
			bump(t);
		}
		JsonObject rsp = result(OK);
		rsp.addProperty("status", status);
		rsp.add("finishId", t.get("finishId"));
		rsp.add("finishTime", t.get("finishTime"));
		return rsp;
	}

	JsonObject detail(long pid, JsonObject req) {
		JsonObject t = tasks.get(getLong(req, "taskId"));
		if (t == null) {
			return result(NOT_FOUND);
		}
		if (!visible(t, pid)) {
			return result(NO_RIGHT);
		}
		JsonObject rsp = result(OK);
		if (getLong(req, "version") != t.get("version").getAsLong()) {
			rsp.add("task", out(t));
		}
		JsonArray others = new JsonArray();
		for (JsonObject c : tasks.values()) {
			if (getLong(c, "parentServerId") == getLong(t, "serverId")) {
				others.add(out(c));
			}
		}
		rsp.add("otherTasks", others);
		return rsp;
	}

	private Map<Long, Long> known(JsonObject req, List<Long> deleted, long pid) {
		Map<Long, Long> known = new HashMap<Long, Long>();
		if (req.has("known")) {
			for (JsonElement e : req.getAsJsonArray("known")) {
				JsonObject kv = e.getAsJsonObject();
				long id = getLong(kv, "key");
				JsonObject t = tasks.get(id);
				if (t == null || !visible(t, pid)) {
					deleted.add(id);
				} else {
					known.put(id, getLong(kv, "value"));
				}
			}
		}
		return known;
	}

	/** loadType 1 lists only the tasks the user created (my released tasks). */
	JsonObject list(long pid, JsonObject req) {
		long parent = getLong(req, "taskId");
		boolean released = getLong(req, "loadType") == 1;
		List<Long> deleted = new ArrayList<Long>();
		Map<Long, Long> known = known(req, deleted, pid);
		JsonArray done = new JsonArray();
		JsonArray open = new JsonArray();
		for (JsonObject t : tasks.values()) {
			if (getLong(t, "parentServerId") != parent || !visible(t, pid) || (released && !isCreator(t, pid))) {
				continue;
			}
			Long v = known.get(getLong(t, "serverId"));
			if (v != null && v.longValue() == t.get("version").getAsLong()) {
				continue;
			}
			(FINISHED.equals(t.get("taskStatue").getAsString()) ? done : open).add(out(t));
		}
		JsonObject rsp = result(OK);
		rsp.add("successTasks", done);
		rsp.add("unfinishedTasks", open);
		rsp.add("deletedIds", new Gson().toJsonTree(deleted));
		return rsp;
	}

	/** The tasks the user sees whose content holds the keyword, newest first: limit of them after position. */
	JsonObject search(long pid, JsonObject req) {
		String word = req.has("keyword") ? req.get("keyword").getAsString() : "";
		List<JsonObject> hits = new ArrayList<JsonObject>();
		for (JsonObject t : tasks.values()) {
			if (visible(t, pid) && t.has("taskContent") && t.get("taskContent").getAsString().contains(word)) {
				hits.add(0, t);
			}
		}
		JsonArray page = new JsonArray();
		long limit = getLong(req, "limit");
		for (int i = (int) getLong(req, "position"); i < hits.size() && page.size() < limit; i++) {
			page.add(out(hits.get(i)));
		}
		JsonObject rsp = result(OK);
		rsp.add("tasks", page);
		return rsp;
	}

	JsonObject sync(long pid, JsonObject req) {
		List<Long> deleted = new ArrayList<Long>();
		Map<Long, Long> known = known(req, deleted, pid);
		JsonArray changed = new JsonArray();
		for (Map.Entry<Long, Long> e : known.entrySet()) {
			JsonObject t = tasks.get(e.getKey());
			if (t.get("version").getAsLong() != e.getValue()) {
				changed.add(out(t));
			}
		}
		JsonObject rsp = result(OK);
		rsp.add("tasks", changed);
		rsp.add("deletedIds", new Gson().toJsonTree(deleted));
		return rsp;
	}

	JsonObject deleteMember(long pid, JsonObject req) {
		JsonObject t = tasks.get(getLong(req, "taskId"));
		if (t == null) {
			return result(NOT_FOUND);
		}
		long member = getLong(req, "memberId");
		if (member != pid && !canManage(t, pid)) {
			return result(NO_RIGHT);
		}
		for (String list : new String[] {"headContacts", "memberContacts"}) {
			if (t.has(list) && t.get(list).isJsonArray()) {
				JsonArray kept = new JsonArray();
				for (JsonElement e : t.getAsJsonArray(list)) {
					if (getLong(e.getAsJsonObject(), "serverId") != member) {
						kept.add(e);
					}
				}
				t.add(list, kept);
			}
		}
		bump(t);
		return result(OK);
	}

	JsonObject addMembers(long pid, JsonObject req) {
		JsonObject t = tasks.get(getLong(req, "taskId"));
		if (t == null) {
			return result(NOT_FOUND);
		}
		if (!visible(t, pid)) {
			return result(NO_RIGHT);
		}
		JsonArray members = t.has("memberContacts") && t.get("memberContacts").isJsonArray()
				? t.getAsJsonArray("memberContacts") : new JsonArray();
		if (req.has("members")) {
			for (JsonElement e : req.getAsJsonArray("members")) {
				if (!hasContact(t, "memberContacts", getLong(e.getAsJsonObject(), "serverId"))) {
					members.add(e);
				}
			}
		}
		t.add("memberContacts", members);
		bump(t);
		return result(OK);
	}
}
