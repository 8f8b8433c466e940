package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's process instances on the workflow platform: the form of a process
 * (loadProcessView: the built-in applications by permType, or a saved definition's formDesign),
 * starting one (startProcess), deleting one, the list of deleted ones and restoring them. Built-in
 * applications go to the company admin; a saved definition to the executor of its first step.
 */
class ProcessHandlers {

	/** The forms of the built-in applications, by permType: item ids and their input types. */
	private static final Map<String, String[][]> BUILTIN = new LinkedHashMap<String, String[][]>();

	static {
		BUILTIN.put("2", new String[][] { { "permType", "permtype" }, { "reason", "textfield" } });
		BUILTIN.put("13", new String[][] { { "reason", "textfield" }, { "modifyName", "textfield" } });
		BUILTIN.put("20", new String[][] { { "reason", "textfield" } });
		BUILTIN.put("21", new String[][] { { "reason", "textfield" }, { "delprocess", "delprocess" } });
		BUILTIN.put("23", new String[][] { { "reason", "textfield" }, { "delReim", "delreim" } });
		BUILTIN.put("24", new String[][] { { "reason", "textfield" }, { "newPhone", "textfield" } });
		BUILTIN.put("-28", new String[][] { { "permType", "permtype" }, { "reason", "textfield" } });
		BUILTIN.put("-29", new String[][] { { "permType", "permtype" }, { "reason", "textfield" } });
	}

	/** One started process. */
	static class Instance {
		long id;
		long taskId;
		String defineId;
		String name;
		long applicant;
		JsonObject values;
		boolean deleted;
		String deleteReason;
		long updated;
	}

	private final WorkflowHandlers defs;
	private final ServerState state;
	private final Map<Long, Instance> instances = new LinkedHashMap<Long, Instance>();
	private long nextId = 9001;

	ProcessHandlers(WorkflowHandlers defs, ServerState state) {
		this.defs = defs;
		this.state = state;
	}

	static void register(MoaServer server, WorkflowHandlers defs) {
		final ProcessHandlers h = new ProcessHandlers(defs, server.getState());
		HttpJsonServer http = server.getHttp();
		http.register("loadProcessView", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.view(h.defs.user(p), p);
			}
		});
		http.register("startProcess", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.start(h.defs.user(p), p, body);
			}
		});
		http.register("deleteProcessInstanceById", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.delete(h.defs.user(p), p);
			}
		});
		http.register("getDelProcessList", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.deletedList(h.defs.user(p), body);
			}
		});
		http.register("loadProcessHistory", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.history(h.defs.user(p), p);
			}
		});
		http.register("recoverProcess", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.recover(h.defs.user(p), p, body);
			}
		});
	}

	private static JsonObject parse(String body) {
		try {
			return new JsonParser().parse(body).getAsJsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	private static long longOf(String s) {
		try {
			return Long.parseLong(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private ServerState.User admin() {
		for (ServerState.User u : state.seed.users) {
			if (u.admin) {
				return u;
			}
		}
		return null;
	}

	/** The form of a built-in application (permType) or of a saved definition, with its first step. */
	synchronized JsonObject view(ServerState.User u, Map<String, String> p) {
		JsonArray view = new JsonArray();
		JsonObject next = new JsonObject();
		String name;
		String permType = p.get("permType");
		if (permType != null && BUILTIN.containsKey(permType)) {
			int item = 1;
			for (String[] f : BUILTIN.get(permType)) {
				JsonObject o = new JsonObject();
				o.addProperty("id", f[0]);
				o.addProperty("xtype", f[1]);
				o.addProperty("itemId", item++);
				o.addProperty("allowBlank", !"reason".equals(f[0]));
				view.add(o);
			}
			ServerState.User admin = admin();
			next.addProperty("nextTaskID", "admin");
			next.addProperty("nextTaskName", "管理员审批");
			next.addProperty("nextExecutorName", admin == null ? "" : admin.name);
			next.addProperty("nextExecutorID", admin == null ? "" : String.valueOf(admin.pid));
			name = "permType" + permType;
		} else {
			JsonObject r = defs.loadDef(p.get("processDefineId"));
			if (!r.get("success").getAsBoolean()) {
				return r;
			}
			JsonObject def = r.getAsJsonObject("data");
			name = def.has("name") ? def.get("name").getAsString() : "";
			JsonElement design = def.get("formDesign");
			if (design != null && design.isJsonObject() && design.getAsJsonObject().has("data")) {
				int item = 1;
				for (JsonElement e : design.getAsJsonObject().getAsJsonArray("data")) {
					JsonObject o = e.getAsJsonObject().deepCopy();
					o.addProperty("itemId", item++);
					view.add(o);
				}
			}
			JsonElement acts = def.get("activities");
			if (acts != null && acts.isJsonArray() && acts.getAsJsonArray().size() > 0) {
				JsonObject first = acts.getAsJsonArray().get(0).getAsJsonObject();
				JsonArray executors = first.has("executors") ? first.getAsJsonArray("executors") : new JsonArray();
				next.addProperty("nextTaskID", "step1");
				next.addProperty("nextTaskName", first.has("name") ? first.get("name").getAsString() : "");
				if (executors.size() > 0) {
					JsonObject ex = executors.get(0).getAsJsonObject();
					next.addProperty("nextExecutorName", ex.has("realname") ? ex.get("realname").getAsString() : "");
					next.addProperty("nextExecutorID", ex.has("id") ? ex.get("id").getAsString() : "");
				}
			}
		}
		JsonObject data = new JsonObject();
		Instance old = instances.get(longOf(p.get("processId")));
		if (old != null && old.applicant == u.pid) {
			data = old.values.deepCopy();
		}
		JsonObject r = WorkflowHandlers.ok(data);
		r.add("view", view);
		r.add("isNeedAssignNext", next);
		r.addProperty("processName", name);
		r.addProperty("defineOrgin", permType != null && BUILTIN.containsKey(permType) ? "1" : "0");
		return r;
	}

	/** Starts the process named by processDefineId with the posted values. */
	synchronized JsonObject start(ServerState.User u, Map<String, String> p, String body) {
		String defineId = p.get("processDefineId");
		if (defineId == null || defineId.length() == 0) {
			return WorkflowHandlers.fail("缺少流程定义");
		}
		Instance in = new Instance();
		in.id = nextId++;
		in.taskId = nextId++;
		in.defineId = defineId;
		in.applicant = u.pid;
		in.values = parse(body);
		JsonObject def = defs.loadDef(defineId);
		in.name = def.get("success").getAsBoolean() && def.getAsJsonObject("data").has("name")
				? def.getAsJsonObject("data").get("name").getAsString() : "申请";
		in.updated = System.currentTimeMillis();
		instances.put(in.id, in);
		JsonObject data = new JsonObject();
		data.addProperty("processInstID", String.valueOf(in.id));
		data.addProperty("taskInstID", String.valueOf(in.taskId));
		return WorkflowHandlers.ok(data);
	}

	/**
	 * The records of one process (loadProcessHistory: processInstId, firstRecord, maxRecord): its
	 * application by the applicant, then the pending step of the process.
	 */
	synchronized JsonObject history(ServerState.User u, Map<String, String> p) {
		Instance in = instances.get(longOf(p.get("processInstId")));
		if (in == null) {
			return WorkflowHandlers.fail("流程不存在");
		}
		JsonArray all = new JsonArray();
		ServerState.User applicant = state.user(in.applicant);
		JsonObject apply = new JsonObject();
		apply.addProperty("seqNo", "1");
		apply.addProperty("uid", String.valueOf(in.applicant));
		apply.addProperty("realName", applicant == null ? "" : applicant.name);
		apply.addProperty("taskName", in.name);
		apply.addProperty("opinion", "firstApply");
		apply.addProperty("reason", in.values.has("reason") && in.values.get("reason").isJsonPrimitive()
				? in.values.get("reason").getAsString() : "");
		apply.addProperty("dealTime", String.valueOf(in.updated));
		all.add(apply);
		if (!in.deleted) {
			ServerState.User approver = admin();
			JsonObject step = new JsonObject();
			step.addProperty("seqNo", "2");
			step.addProperty("uid", approver == null ? "" : String.valueOf(approver.pid));
			step.addProperty("realName", approver == null ? "" : approver.name);
			step.addProperty("taskName", "审批");
			step.addProperty("opinion", "currentProcessing");
			all.add(step);
		}
		long first = Math.max(0, longOf(p.get("firstRecord")));
		long max = longOf(p.get("maxRecord"));
		JsonArray page = new JsonArray();
		for (int i = (int) first; i < all.size() && (max <= 0 || page.size() < max); i++) {
			page.add(all.get(i));
		}
		JsonObject res = WorkflowHandlers.ok(page);
		res.addProperty("total", all.size());
		return res;
	}

	/** The applicant deletes his own process. */
	synchronized JsonObject delete(ServerState.User u, Map<String, String> p) {
		String id = p.containsKey("processInstId") ? p.get("processInstId") : p.get("processInstID");
		Instance in = instances.get(longOf(id));
		if (in == null || in.deleted) {
			return WorkflowHandlers.fail("流程不存在");
		}
		if (in.applicant != u.pid) {
			return WorkflowHandlers.fail("只能删除自己发起的流程");
		}
		in.deleted = true;
		in.deleteReason = p.get("reason");
		in.updated = System.currentTimeMillis();
		return WorkflowHandlers.ok(null);
	}

	/** Deleted processes, newest first, older than reqTime when given, at most limit. */
	synchronized JsonObject deletedList(ServerState.User u, String body) {
		JsonObject b = parse(body);
		long before = b.has("reqTime") ? b.get("reqTime").getAsLong() : Long.MAX_VALUE;
		int limit = b.has("limit") ? b.get("limit").getAsInt() : Integer.MAX_VALUE;
		List<Instance> deleted = new ArrayList<Instance>();
		for (Instance in : instances.values()) {
			if (in.deleted) {
				deleted.add(0, in);
			}
		}
		JsonArray list = new JsonArray();
		for (Instance in : deleted) {
			if (in.updated < before && list.size() < limit) {
				JsonObject o = new JsonObject();
				o.addProperty("pid", in.applicant);
				o.addProperty("processInstId", String.valueOf(in.id));
				o.addProperty("processName", in.name);
				o.addProperty("delReaon", in.deleteReason == null ? "" : in.deleteReason);
				o.addProperty("processLastUpdateDate", String.valueOf(in.updated));
				list.add(o);
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("total", deleted.size());
		data.add("delProcessList", list);
		return WorkflowHandlers.ok(data);
	}

	/** Restores a deleted process (processInstId as parameter or in the body). */
	synchronized JsonObject recover(ServerState.User u, Map<String, String> p, String body) {
		String id = p.get("processInstId");
		if (id == null) {
			JsonObject b = parse(body);
			id = b.has("processInstId") ? b.get("processInstId").getAsString() : null;
		}
		Instance in = instances.get(longOf(id));
		if (in == null || !in.deleted) {
			return WorkflowHandlers.fail("流程不存在或未删除");
		}
		in.deleted = false;
		in.updated = System.currentTimeMillis();
		return WorkflowHandlers.ok(null);
	}
}
