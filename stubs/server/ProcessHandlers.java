package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_RstDept;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend's process instances on the workflow platform: the form of a process
 * (loadProcessView: the built-in applications by permType, or a saved definition's formDesign),
 * starting one (startProcess), deleting one, the list of deleted ones and restoring them. Built-in
 * applications go to the company admin; a saved definition to the executors of its steps, one after
 * the other. The approval screen reads a process (getApplyMsg) and decides its current step
 * (submitOpinion: pass to the next step, or reject back to an earlier step or to the applicant,
 * who may then edit and start it again). A definition saved with signatureValid asks for a signature
 * image (uploadSignImage) with each opinion. An approved store privilege application makes its
 * applicant a store manager, an approved 开通权限 the right it names (发通知, or viewing all on a
 * who-may-view list), approved reimbursement steps (20) the approval-step setting of
 * expenses; an approved delete application deletes the process it names. A sent expense report
 * (11) is a process of its own id: its approvers, then its cashier; its state is the report's. Each
 * new task is pushed (WORKFLOW) to the one who is to act on it, the members it is copied to, and the
 * applicant from when it is sent, with its state (a report also as REIMBURSE to them and to the one
 * who acted on it before, whose 报销 row follows it); a deleted process is pushed as deleted to its
 * applicant, the members of its steps and those copied, and its tasks again once restored; pushes to
 * one offline wait until he signs in. The discussion of a process (工作讨论) is the group of its id, which the
 * roster part answers from here: its applicant, approvers and members copied, and the approval it is about.
 */
class ProcessHandlers {

	/** The forms of the built-in applications (and of leave 3, new leave 14, overtime 4, account 5), by permType: item ids and their input types. */
	private static final Map<String, String[][]> BUILTIN = new LinkedHashMap<String, String[][]>();

	static {
		BUILTIN.put("2", new String[][] { { "permType", "permtype" }, { "reason", "textfield" } });
		BUILTIN.put("3", new String[][] { { "reason", "textfield" }, { "leavetype", "leavetype" }, { "leavetime", "leavetime" } });
		BUILTIN.put("4", new String[][] { { "reason", "textfield" }, { "overtime", "overtime" }, { "compensate", "compensateType" } });
		BUILTIN.put("5", new String[][] { { "reason", "textfield" }, { "amount", "amountfield" } });
		BUILTIN.put("7", new String[][] { { "reason", "textfield" } });
		BUILTIN.put("11", new String[][] { { "title", "textfield" }, { "totalAmount", "amountfield" },
				{ "assistance", "amountfield" }, { "remark", "textfield" } });
		BUILTIN.put("13", new String[][] { { "reason", "textfield" }, { "modifyName", "textfield" } });
		BUILTIN.put("14", new String[][] { { "reason", "textfield" }, { "leavetype", "leavetype" }, { "leavetime", "leavetime" },
				{ "totalday", "textfield" } });
		BUILTIN.put("20", new String[][] { { "reimburse", "reimburse" } });
		BUILTIN.put("21", new String[][] { { "reason", "textfield" }, { "delprocess", "delprocess" } });
		BUILTIN.put("23", new String[][] { { "reason", "textfield" }, { "delReim", "delreim" } });
		BUILTIN.put("24", new String[][] { { "reason", "textfield" }, { "newPhone", "textfield" } });
		BUILTIN.put("-28", new String[][] { { "permType", "permtype" }, { "reason", "textfield" } });
		BUILTIN.put("-29", new String[][] { { "permType", "permtype" }, { "reason", "textfield" } });
		// 开通权限 (22) is started on the form of permType 2
		BUILTIN.put("22", BUILTIN.get("2"));
	}

	/** The rights a permType item names ({"type": code}), by PermissionTypeCode; 7 bulk SMS, 8 the store. */
	private static final String[] RIGHTS = { "", "发通知权限", "客户查看权限", "工作汇报查看权限", "销售机会查看权限", "外勤查看权限",
			"云盘文件操作权限", "群发短信权限", "商店管理权限" };

	/** The who-may-view lists (PermissionHandlers) of codes 2-6. */
	private static final String[] VIEW_LISTS = { null, null, "PERMISSION_CUSTOMER", "PERMISSION_WRK_REPORT",
			"PERMISSION_SALES_CHANGE", "PERMISSION_LEG_WRK", "PERMISSION_CLOUD_DISK" };

	/**
	 * Built-in applications the app starts under another id than their form's permType: the store's
	 * own (-13) is the store privilege application (-29), -20 the reimbursement steps (20).
	 */
	private static final Map<String, String> BUILTIN_OF_DEFINE = new LinkedHashMap<String, String>();

	static {
		BUILTIN_OF_DEFINE.put("-13", "-29");
		BUILTIN_OF_DEFINE.put("-20", "20");
	}

	/** The names of the built-in applications, by permType. */
	static final Map<String, String> BUILTIN_NAMES = new LinkedHashMap<String, String>();

	static {
		String[][] names = { { "2", "开通权限" }, { "3", "请假" }, { "4", "加班" }, { "5", "账务申请" },
				{ "7", "考勤结果修正" }, { "13", "修改姓名" }, { "14", "请假" }, { "20", "报销审批步骤" },
				{ "21", "删除流程" }, { "23", "删除报销单" }, { "24", "更换绑定手机" }, { "-28", "群发短信" },
				{ "-29", "开通商店权限" }, { "22", "开通权限" } };
		for (String[] n : names) {
			BUILTIN_NAMES.put(n[0], n[1]);
		}
	}

	/**
	 * The built-in applications every member may start from the hints that look them up, as the
	 * apply list (loadUserPermProcesses) offers them: their definition id is their permType (开通权限
	 * is type 22, whose form the app asks for as permType 2).
	 */
	static final String[] BUILTIN_OFFERED = { "7", "13", "22" };

	/** The labels of the built-in items, as the forms show them. */
	private static final Map<String, String> LABELS = new LinkedHashMap<String, String>();

	static {
		String[][] labels = { { "reason", "理由" }, { "permType", "权限类型" }, { "modifyName", "新姓名" },
				{ "delprocess", "删除的流程" }, { "delReim", "删除的报销单" }, { "newPhone", "新手机号" },
				{ "leavetype", "请假类型" }, { "leavetime", "请假时间" }, { "totalday", "请假天数" }, { "overtime", "加班日期" },
				{ "compensate", "补偿方式" }, { "amount", "金额" }, { "reimburse", "报销审批步骤" },
				{ "title", "报销标题" }, { "totalAmount", "报销金额" }, { "assistance", "补助" }, { "remark", "备注" } };
		for (String[] l : labels) {
			LABELS.put(l[0], l[1]);
		}
	}

	/** One started process. */
	static class Instance {
		long id;
		long taskId;
		String defineId;
		/** the built-in application it is (a permType of BUILTIN), else its defineId */
		String type;
		String name;
		long applicant;
		JsonObject values;
		boolean deleted;
		String deleteReason;
		long updated;
		/** the approver of each step, in order */
		List<Long> steps = new ArrayList<Long>();
		/** the current step; state 0 in approval, 1 passed, 2 returned to the applicant */
		int step;
		int state;
		/** the members the process is copied to (the definition's copyto) */
		List<Long> ccs = new ArrayList<Long>();
		/** the opinions given so far, oldest first, starting with the application itself */
		JsonArray records = new JsonArray();
	}

	private final WorkflowHandlers defs;
	private final MoaServer server;
	private final ServerState state;
	private final Map<Long, Instance> instances = new LinkedHashMap<Long, Instance>();
	/** the uploaded signature images: their size by file key */
	private final Map<String, Integer> signImages = new LinkedHashMap<String, Integer>();
	private long nextId = 9001;

	private static final Map<MoaServer, ProcessHandlers> running = new WeakHashMap<MoaServer, ProcessHandlers>();

	/** The processes of a running server, for the expense part whose reports run as processes. */
	static synchronized ProcessHandlers of(MoaServer server) {
		return running.get(server);
	}

	ProcessHandlers(WorkflowHandlers defs, MoaServer server) {
		this.defs = defs;
		this.server = server;
		this.state = server.getState();
	}

	static void register(MoaServer server, WorkflowHandlers defs) {
		final ProcessHandlers h = new ProcessHandlers(defs, server);
		synchronized (ProcessHandlers.class) {
			running.put(server, h);
		}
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
		http.register("getApplyMsg", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.applyMsg(h.defs.user(p), p);
			}
		});
		http.register("submitOpinion", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.opinion(h.defs.user(p), p, body);
			}
		});
		http.register("uploadSignImage", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				h.defs.user(p);
				return h.signImage(body);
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
		if (permType == null && BUILTIN.containsKey(p.get("processDefineId"))) {
			// a built-in application started from the apply list: its definition id is its permType
			permType = p.get("processDefineId");
		}
		Instance edited = instances.get(longOf(p.get("processId")));
		if (permType == null && longOf(p.get("processDefineId")) <= 0 && edited != null) {
			// editing a started built-in application: its own form
			permType = edited.type;
		}
		if (permType != null && BUILTIN.containsKey(permType)) {
			int item = 1;
			for (String[] f : BUILTIN.get(permType)) {
				JsonObject o = new JsonObject();
				o.addProperty("id", f[0]);
				o.addProperty("xtype", f[1]);
				o.addProperty("label", LABELS.get(f[0]));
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
			// editing a started process: its own definition when none (or 0) is named
			String defineId = p.get("processDefineId");
			Instance started = instances.get(longOf(p.get("processId")));
			if ((defineId == null || longOf(defineId) <= 0) && started != null) {
				defineId = started.defineId;
			}
			JsonObject r = defs.loadDef(defineId);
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
			if (BUILTIN.containsKey(old.type)) {
				shortInfos(BUILTIN.get(old.type), data);
			}
		}
		JsonObject r = WorkflowHandlers.ok(data);
		r.add("view", view);
		r.add("isNeedAssignNext", next);
		r.addProperty("processName", name);
		r.addProperty("defineOrgin", permType != null && BUILTIN.containsKey(permType) ? "1" : "0");
		return r;
	}

	/**
	 * The process a delete application names (delprocess, delReim: sent as the text of a JSON
	 * object) given back as that object; a workflow of this server named so, with its short info.
	 */
	private void shortInfos(String[][] form, JsonObject data) {
		for (int i = 0; i < form.length; i++) {
			JsonObject info = named(form, i, data);
			if (info == null) {
				continue;
			}
			Instance target = instances.get(info.has("processInstId") ? info.get("processInstId").getAsLong() : -1);
			if (target != null && "delprocess".equals(form[i][1])) {
				info.addProperty("pid", target.applicant);
				info.addProperty("name", target.name);
				info.addProperty("processName", target.name);
				info.addProperty("processState", target.state);
				info.addProperty("processLastUpdateDate", String.valueOf(target.updated));
				info.addProperty("firstApprovalId", target.steps.get(0));
			}
			data.add(String.valueOf(i + 1), info);
		}
	}

	/** The process that item i of a delete application's values names (delprocess, delreim), else null. */
	private static JsonObject named(String[][] form, int i, JsonObject values) {
		JsonElement v = values.get(String.valueOf(i + 1));
		if (!("delprocess".equals(form[i][1]) || "delreim".equals(form[i][1])) || v == null || !v.isJsonPrimitive()) {
			return null;
		}
		return parse(v.getAsString());
	}

	/** An approved delete application (21, 23): the process it names is deleted, with its reason. */
	private void deleteNamed(Instance in) {
		String[][] form = BUILTIN.get(in.type);
		for (int i = 0; form != null && i < form.length; i++) {
			JsonObject info = named(form, i, in.values);
			Instance target = info == null || !info.has("processInstId") ? null
					: instances.get(longOf(info.get("processInstId").getAsString()));
			if (target != null && !target.deleted) {
				target.deleted = true;
				target.deleteReason = in.values.has("reason") && in.values.get("reason").isJsonPrimitive()
						? in.values.get("reason").getAsString() : "";
				target.updated = System.currentTimeMillis();
				pushDeleted(target);
			}
		}
	}

	/**
	 * Starts the process named by processDefineId with the posted values; with the processId (or
	 * the current taskInstId) of the user's own process that was returned to him, starts that one
	 * again from its first step.
	 */
	synchronized JsonObject start(ServerState.User u, Map<String, String> p, String body) {
		String defineId = p.get("processDefineId");
		Instance in = instances.get(longOf(p.get("processId")));
		for (Instance task : instances.values()) {
			if (in == null && String.valueOf(task.taskId).equals(p.get("taskInstId"))) {
				in = task;
			}
		}
		if (in != null && in.applicant == u.pid && in.state == 2 && !in.deleted) {
			in.values = parse(body);
			in.step = 0;
			in.state = 0;
			in.taskId = nextId++;
			in.updated = System.currentTimeMillis();
			addRecord(in, u, "reApply", "pass", "", "apply");
			push(in.steps.get(0), in, "todo", u.name + "的" + in.name);
			pushApplicant(in);
		} else {
			if (defineId == null || defineId.length() == 0) {
				return WorkflowHandlers.fail("缺少流程定义");
			}
			in = new Instance();
			in.id = nextId++;
			in.taskId = nextId++;
			in.defineId = defineId;
			in.type = BUILTIN_OF_DEFINE.containsKey(defineId) ? BUILTIN_OF_DEFINE.get(defineId) : defineId;
			in.applicant = u.pid;
			in.values = parse(body);
			JsonObject def = defs.loadDef(defineId);
			boolean found = def.get("success").getAsBoolean();
			in.name = found && def.getAsJsonObject("data").has("name")
					? def.getAsJsonObject("data").get("name").getAsString()
					: BUILTIN_NAMES.containsKey(in.type) ? BUILTIN_NAMES.get(in.type) : "申请";
			JsonElement acts = found ? def.getAsJsonObject("data").get("activities") : null;
			if (acts != null && acts.isJsonArray()) {
				for (JsonElement a : acts.getAsJsonArray()) {
					JsonArray ex = a.getAsJsonObject().has("executors") ? a.getAsJsonObject().getAsJsonArray("executors")
							: new JsonArray();
					if (ex.size() > 0 && ex.get(0).getAsJsonObject().has("id")) {
						in.steps.add(longOf(ex.get(0).getAsJsonObject().get("id").getAsString()));
					}
				}
			}
			JsonElement cc = found ? def.getAsJsonObject("data").get("copyto") : null;
			if (cc != null && cc.isJsonArray()) {
				for (JsonElement c : cc.getAsJsonArray()) {
					if (c.isJsonObject() && c.getAsJsonObject().has("id")) {
						in.ccs.add(longOf(c.getAsJsonObject().get("id").getAsString()));
					}
				}
			}
			if (in.steps.isEmpty()) {
				ServerState.User admin = admin();
				in.steps.add(admin == null ? u.pid : admin.pid);
			}
			in.updated = System.currentTimeMillis();
			instances.put(in.id, in);
			addRecord(in, u, "firstApply", "pass", in.values.has("reason") && in.values.get("reason").isJsonPrimitive()
					? in.values.get("reason").getAsString() : "", "apply");
			pushTasks(in, u.name);
		}
		JsonObject data = new JsonObject();
		data.addProperty("processInstID", String.valueOf(in.id));
		data.addProperty("taskInstID", String.valueOf(in.taskId));
		return WorkflowHandlers.ok(data);
	}

	/**
	 * A sent expense report run as the process of its id (type 11), showing its title, the amount
	 * asked for, the subsidy and the remark (its items the approval reads from the report itself):
	 * its approvers, then its cashier; sent again (changed, or after it was returned) it starts
	 * again from the first.
	 */
	synchronized void runReport(ServerState.User u, JsonObject report, List<Long> steps) {
		long id = report.get("id").getAsLong();
		Instance in = instances.get(id);
		if (in == null) {
			in = new Instance();
			in.id = id;
			in.defineId = "11";
			in.type = "11";
			in.applicant = u.pid;
			instances.put(id, in);
		}
		// the one who was to act on it before: its applicant once returned, else its current step's member
		long before = in.state == 2 ? in.applicant : in.steps.isEmpty() ? -1 : in.steps.get(in.step);
		in.name = "报销单：" + report.get("title").getAsString();
		in.values = new JsonObject();
		in.values.add("title", report.get("title"));
		// the amount asked for: the lines' total with the subsidy, as the applicant confirmed it
		double assistance = report.has("assistance") ? report.get("assistance").getAsDouble() : 0;
		in.values.addProperty("totalAmount", String.format(Locale.ROOT, "%.2f",
				(report.has("totalAmount") ? report.get("totalAmount").getAsDouble() : 0) + assistance));
		in.values.addProperty("assistance", String.format(Locale.ROOT, "%.2f", assistance));
		if (report.has("remark") && report.get("remark").isJsonPrimitive() && report.get("remark").getAsString().trim().length() > 0) {
			in.values.add("remark", report.get("remark"));
		}
		// still waiting at its first step (its first approver the same) it keeps its task: his to-do is that one still
		boolean waiting = in.taskId != 0 && in.state == 0 && in.step == 0 && before == steps.get(0);
		in.steps = steps;
		in.step = 0;
		in.state = 0;
		in.taskId = waiting ? in.taskId : nextId++;
		in.updated = System.currentTimeMillis();
		addRecord(in, u, in.records.size() == 0 ? "firstApply" : "reApply", "pass", "", "apply");
		push(in.steps.get(0), in, "todo", u.name + "的" + in.name);
		pushApplicant(in);
		if (before >= 0 && before != in.steps.get(0)) {
			pushMessage(server, before, "报销", in.name, "REIMBURSE", reimburse(in));
		}
	}

	private void addRecord(Instance in, ServerState.User u, String opt, String opinion, String reason, String cid) {
		JsonObject r = new JsonObject();
		r.addProperty("seqNo", String.valueOf(in.records.size() + 1));
		r.addProperty("uid", String.valueOf(u.pid));
		r.addProperty("realName", u.name);
		r.addProperty("taskName", "apply".equals(cid) ? in.name : "审批");
		r.addProperty("opt", opt);
		r.addProperty("opinion", opinion);
		r.addProperty("reason", reason == null ? "" : reason);
		r.addProperty("cid", cid);
		r.addProperty("dealTime", String.valueOf(System.currentTimeMillis()));
		in.records.add(r);
	}

	private boolean canSee(ServerState.User u, Instance in) {
		return in.applicant == u.pid || in.steps.contains(u.pid) || in.ccs.contains(u.pid);
	}

	/**
	 * One process for the approval screen (getApplyMsg: processId, tid; type=del for a deleted one):
	 * its values, its records newest first, and the pending step as applyRecord.
	 */
	synchronized JsonObject applyMsg(ServerState.User u, Map<String, String> p) {
		Instance in = instances.get(longOf(p.get("processId")));
		if (in == null || in.deleted != "del".equals(p.get("type"))) {
			return WorkflowHandlers.fail("流程不存在");
		}
		JsonObject d = new JsonObject();
		d.addProperty("uid", String.valueOf(in.applicant));
		d.addProperty("processName", in.name);
		d.addProperty("processInstId", String.valueOf(in.id));
		d.addProperty("processId", String.valueOf(in.id));
		JsonObject def = defs.loadDef(in.defineId);
		JsonObject saved = def.get("success").getAsBoolean() ? def.getAsJsonObject("data") : new JsonObject();
		// a type made from the template of 请假 3, 请假（按天）14, 加班 4 or 账务 5 is edited on that template's own screen
		String made = saved.has("processTypeId") ? saved.get("processTypeId").getAsString() : "0";
		String type = BUILTIN.containsKey(in.type) ? in.type : Arrays.asList("3", "14", "4", "5").contains(made) ? made : null;
		d.addProperty("processTypeId", type != null ? type : "0");
		d.addProperty("useCustm", type != null ? "0" : "1");
		d.addProperty("state", in.state);
		// a definition saved with signatureValid asks its approvers for a handwritten signature
		d.addProperty("signatureValid", saved.has("signatureValid") && saved.get("signatureValid").getAsBoolean());
		d.addProperty("pending", canSee(u, in));
		if (!canSee(u, in)) {
			d.addProperty("note", "无权查看该流程");
			return WorkflowHandlers.ok(d);
		}
		JsonArray msgs = new JsonArray();
		for (JsonObject item : formItems(in)) {
			String id = item.get("id").getAsString();
			// a value goes by its item's itemId, or by the item's id
			JsonElement value = in.values.get(item.get("itemId").getAsString());
			if (value == null) {
				value = in.values.get(id);
			}
			if (value == null || value.isJsonNull()) {
				continue;
			}
			JsonObject m = new JsonObject();
			if ("reimburse".equals(id) && value.isJsonPrimitive()) {
				// the steps set up: {"reimPid":..,"approve":[..],"cashier":..}
				JsonObject steps = parse(value.getAsString());
				JsonArray approvers = new JsonArray();
				if (steps.has("approve") && steps.get("approve").isJsonArray()) {
					for (JsonElement a : steps.getAsJsonArray("approve")) {
						approvers.add(contact(a.getAsLong()));
					}
				}
				m.add("approvalPersons", approvers);
				m.add("cashier", steps.has("cashier") ? contact(steps.get("cashier").getAsLong()) : null);
				m.add("reimPerson", steps.has("reimPid") ? contact(steps.get("reimPid").getAsLong()) : null);
				// shown as the names: 审批人 张伟、…；出纳 王建国
				StringBuilder names = new StringBuilder();
				for (JsonElement a : approvers) {
					names.append(names.length() == 0 ? "" : "、").append(a.getAsJsonObject().get("name").getAsString());
				}
				value = new JsonPrimitive("审批人 " + names + (steps.has("cashier")
						? "；出纳 " + m.getAsJsonObject("cashier").get("name").getAsString() : ""));
			}
			if (value.isJsonObject() && value.getAsJsonObject().has("text")) {
				// a picked option ({"text":..,"val":..}) reads as its text
				value = value.getAsJsonObject().get("text");
			}
			if ("permType".equals(id) && value.isJsonObject() && value.getAsJsonObject().has("type")) {
				// the right asked for, by its name
				int code = value.getAsJsonObject().get("type").getAsInt();
				value = new JsonPrimitive(code > 0 && code < RIGHTS.length ? RIGHTS[code] : value.toString());
			}
			m.addProperty("id", id);
			m.addProperty("label", item.has("label") ? item.get("label").getAsString() : id);
			m.addProperty("fieldValue", value.isJsonPrimitive() ? value.getAsString() : value.toString());
			m.addProperty("xtype", item.has("xtype") ? item.get("xtype").getAsString() : "textfield");
			if ("photofield".equals(m.get("xtype").getAsString()) && value.isJsonArray()) {
				m.add("fieldImageArray", images(value.getAsJsonArray()));
			}
			msgs.add(m);
		}
		d.add("applyMsgs", msgs);
		JsonArray records = new JsonArray();
		for (int i = in.records.size() - 1; i >= 0; i--) {
			records.add(in.records.get(i));
		}
		d.add("records", records);
		if (in.state == 0 && !in.deleted) {
			d.add("applyRecord", pending(in));
		}
		return WorkflowHandlers.ok(d);
	}

	/** The step now waiting: its approver, as the records name their people. */
	private JsonObject pending(Instance in) {
		ServerState.User approver = state.user(in.steps.get(in.step));
		JsonObject cur = new JsonObject();
		cur.addProperty("seqNo", String.valueOf(in.records.size() + 1));
		cur.addProperty("uid", String.valueOf(in.steps.get(in.step)));
		cur.addProperty("realName", approver == null ? "" : approver.name);
		cur.addProperty("taskName", "审批");
		cur.addProperty("opt", "currentProcessing");
		cur.addProperty("cid", "step" + in.step);
		return cur;
	}

	/**
	 * The items of a process's form, each with its id, label, itemId and xtype: a built-in application's
	 * own form, or the form its definition was saved with; a blank form has the reason alone.
	 */
	private List<JsonObject> formItems(Instance in) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		String[][] form = BUILTIN.get(in.type);
		JsonObject def = form == null ? defs.loadDef(in.defineId) : null;
		JsonElement design = def != null && def.get("success").getAsBoolean()
				? def.getAsJsonObject("data").get("formDesign") : null;
		for (int i = 0; form != null && i < form.length; i++) {
			items.add(item(form[i][0], LABELS.get(form[i][0]), i + 1));
			items.get(i).addProperty("xtype", form[i][1]);
		}
		if (design != null && design.isJsonObject() && design.getAsJsonObject().has("data")) {
			JsonArray data = design.getAsJsonObject().getAsJsonArray("data");
			for (int i = 0; i < data.size(); i++) {
				JsonObject field = data.get(i).getAsJsonObject();
				items.add(item(field.has("id") ? field.get("id").getAsString() : String.valueOf(i + 1),
						field.has("label") ? field.get("label").getAsString() : "", i + 1));
				if (field.has("xtype")) {
					items.get(items.size() - 1).add("xtype", field.get("xtype"));
				}
			}
		}
		if (items.isEmpty()) {
			// a blank form: its reason, by its name
			items.add(item("reason", LABELS.get("reason"), 0));
			items.get(0).addProperty("itemId", "reason");
		}
		return items;
	}

	/** The pictures of a photo item (the file keys sent, their files uploaded before), as the approval shows them. */
	private static JsonArray images(JsonArray keys) {
		JsonArray images = new JsonArray();
		for (JsonElement key : keys) {
			JsonObject image = new JsonObject();
			image.add("fileKey", key);
			images.add(image);
		}
		return images;
	}

	private static JsonObject item(String id, String label, int itemId) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("label", label == null ? id : label);
		o.addProperty("itemId", String.valueOf(itemId));
		return o;
	}

	/** A member as the app's contacts read him. */
	private JsonObject contact(long pid) {
		ServerState.User user = state.user(pid);
		JsonObject c = new JsonObject();
		c.addProperty("serverId", pid);
		c.addProperty("name", user == null ? "" : user.name);
		return c;
	}

	/**
	 * The current approver's opinion (submitOpinion: processId and tid in the address; opinion
	 * pass|reject, reason, cid, signature in the body). A pass moves to the next step or ends the
	 * process; a reject goes back to the step named by cid ("pre": the one before; "apply" or
	 * before the first step: to the applicant).
	 */
	synchronized JsonObject opinion(ServerState.User u, Map<String, String> p, String body) {
		Instance in = instances.get(longOf(p.get("processId")));
		JsonObject b = parse(body);
		String tid = b.has("tid") ? b.get("tid").getAsString() : p.get("tid");
		if (in == null || in.deleted) {
			return WorkflowHandlers.fail("流程不存在");
		}
		if (in.state != 0 || !String.valueOf(in.taskId).equals(tid)) {
			return WorkflowHandlers.fail("该任务已处理");
		}
		if (in.steps.get(in.step) != u.pid) {
			return WorkflowHandlers.fail("您不是当前审批人");
		}
		String opinion = b.has("opinion") ? b.get("opinion").getAsString() : "";
		String reason = b.has("reason") ? b.get("reason").getAsString() : "";
		if ("pass".equals(opinion)) {
			addRecord(in, u, "normal", "pass", reason, "step" + in.step);
			in.step++;
			if (in.step >= in.steps.size()) {
				in.step = in.steps.size() - 1;
				in.state = 1;
				StoreHandlers store = StoreHandlers.of(server);
				if ("-29".equals(in.type) && store != null) {
					// an approved store privilege application: the applicant manages the store (module 9)
					store.grant("9", in.applicant);
				}
				JsonElement perm = in.values.get("1");
				int code = "22".equals(in.type) && perm != null && perm.isJsonObject() && perm.getAsJsonObject().has("type")
						? perm.getAsJsonObject().get("type").getAsInt() : 0;
				if (code == 1) {
					// an approved 开通权限 naming 发通知 (PermissionTypeCode 1): the applicant may send notices
					NotifyHandlers.of(server).allow(state.seed.company.did, in.applicant);
				} else if (code >= 2 && code < VIEW_LISTS.length) {
					// naming 客户 2, 工作汇报 3, 销售机会 4, 外勤 5 or 云盘 6: his entry on that list, viewing all
					PermissionHandlers.of(server).grant(state.seed.company.did, VIEW_LISTS[code], in.applicant);
				}
				ExpenseHandlers expenses = ExpenseHandlers.of(server);
				JsonElement steps = in.values.get("1");
				if ("20".equals(in.type) && expenses != null && steps != null && steps.isJsonPrimitive()) {
					// approved reimbursement steps: the company's approval-step setting
					expenses.applySteps(parse(steps.getAsString()));
				}
				deleteNamed(in);
			}
		} else if ("reject".equals(opinion)) {
			if (reason.trim().length() == 0) {
				return WorkflowHandlers.fail("请填写拒绝理由");
			}
			String cid = b.has("cid") ? b.get("cid").getAsString() : "pre";
			int to = "pre".equals(cid) ? in.step - 1 : cid.startsWith("step") ? (int) longOf(cid.substring(4)) : -1;
			addRecord(in, u, "normal", "reject", reason, "step" + in.step);
			if (to >= 0 && to < in.step) {
				in.step = to;
			} else {
				in.step = 0;
				in.state = 2;
			}
		} else {
			return WorkflowHandlers.fail("未知的审批意见");
		}
		if (b.has("signature") && b.get("signature").getAsString().length() > 0) {
			in.records.get(in.records.size() - 1).getAsJsonObject().addProperty("signature", b.get("signature").getAsString());
		}
		in.taskId = nextId++;
		in.updated = System.currentTimeMillis();
		ExpenseHandlers reports = ExpenseHandlers.of(server);
		if ("11".equals(in.type) && reports != null) {
			reports.setState(in.id, in.state, in.steps.get(in.step));
			if ((in.state == 0 ? in.steps.get(in.step) : in.applicant) != u.pid) {
				// the one who decided keeps the report under 报销 no longer
				pushMessage(server, u.pid, "报销", in.name, "REIMBURSE", reimburse(in));
			}
		}
		if (in.state == 0) {
			ServerState.User applicant = state.user(in.applicant);
			push(in.steps.get(in.step), in, "todo", (applicant == null ? "" : applicant.name) + "的" + in.name);
		}
		pushApplicant(in);
		JsonObject data = new JsonObject();
		data.addProperty("processInstID", String.valueOf(in.id));
		data.addProperty("taskInstID", String.valueOf(in.taskId));
		return WorkflowHandlers.ok(data);
	}

	/**
	 * The discussion group of a process, as the roster answers a group (type 2, a work discussion): named as its
	 * to-do, its applicant, approvers and members copied, and in relatedInfo the approval it is about (processId,
	 * taskInstId, taskOrigin and its lines: the to-do's text and the reason); null when no process has this id.
	 */
	synchronized PB_RstDept discussion(long id) {
		Instance in = instances.get(id);
		if (in == null) {
			return null;
		}
		ServerState.User applicant = state.user(in.applicant);
		String name = (applicant == null ? "" : applicant.name) + "的" + in.name;
		JsonElement reason = in.values.get("reason");
		JsonArray info = new JsonArray();
		info.add(name);
		info.add(LABELS.get("reason") + "：" + (reason != null && reason.isJsonPrimitive() ? reason.getAsString() : ""));
		JsonObject about = new JsonObject();
		about.addProperty("processId", String.valueOf(in.id));
		about.addProperty("taskInstId", String.valueOf(in.taskId));
		about.addProperty("taskOrigin", "all");
		about.add("info", info);
		LinkedHashSet<Long> members = new LinkedHashSet<Long>(in.steps);
		members.add(in.applicant);
		members.addAll(in.ccs);
		PB_RstDept d = new PB_RstDept();
		d.id = in.id;
		d.name = name;
		d.type = 2;
		d.owner_id = in.applicant;
		d.version = 1;
		d.deleted = in.deleted;
		d.member_ids = new ArrayList<Long>(members);
		d.member_count = members.size();
		d.related_info = about.toString();
		return d;
	}

	/** The applicant's own row of the process (submit), pushed when it is sent and on each decision: its state. */
	private void pushApplicant(Instance in) {
		push(in.applicant, in, "submit", in.name + (in.state == 0 ? "：审批中" : in.state == 1 ? "：已通过" : "：已拒绝"));
	}

	/**
	 * A WORKFLOW push of the process's current task to pid: to do (an approver), copyto (a member
	 * it is copied to) or submit (its applicant, from when it is sent).
	 */
	private void push(long pid, Instance in, String taskType, String text) {
		JsonObject workflow = new JsonObject();
		workflow.addProperty("proccessId", in.id);
		workflow.addProperty("taskId", in.taskId);
		workflow.addProperty("taskOrigin", "all");
		workflow.addProperty("taskType", taskType);
		if ("todo".equals(taskType) && (in.state != 0 || in.steps.get(in.step) != pid)) {
			// no longer his to act on (a restored process he decided on): read, as his decision left it
			workflow.addProperty("readState", "1");
		}
		pushMessage(server, pid, in.name, text, "WORKFLOW", workflow);
		if ("11".equals(in.type)) {
			// a report is also kept under 报销 by the one now to act on it, and by its applicant
			pushMessage(server, pid, "报销", text, "REIMBURSE", reimburse(in));
		}
	}

	/**
	 * Its tasks as when it is sent (and restored): its current step's to-do while undecided, that of each approver
	 * who has decided on it, the members copied, its applicant's row.
	 */
	private void pushTasks(Instance in, String applicantName) {
		LinkedHashSet<Long> approvers = new LinkedHashSet<Long>();
		if (in.state == 0) {
			approvers.add(in.steps.get(in.step));
		}
		for (JsonElement r : in.records) {
			if (r.getAsJsonObject().get("cid").getAsString().startsWith("step")) {
				approvers.add(longOf(r.getAsJsonObject().get("uid").getAsString()));
			}
		}
		for (long approver : approvers) {
			push(approver, in, "todo", applicantName + "的" + in.name);
		}
		for (long member : in.ccs) {
			push(member, in, "copyto", applicantName + "的" + in.name);
		}
		pushApplicant(in);
	}

	/** A deleted process leaves the rows of its applicant, the members of its steps and those copied (WORKFLOW, deleted). */
	private void pushDeleted(Instance in) {
		LinkedHashSet<Long> told = new LinkedHashSet<Long>(in.steps);
		told.add(in.applicant);
		told.addAll(in.ccs);
		JsonObject workflow = new JsonObject();
		workflow.addProperty("proccessId", in.id);
		workflow.addProperty("deleted", true);
		for (long pid : told) {
			pushMessage(server, pid, in.name, in.name + "已删除", "WORKFLOW", workflow);
		}
	}

	private static JsonObject reimburse(Instance in) {
		JsonObject reimburse = new JsonObject();
		reimburse.addProperty("processInstId", in.id);
		return reimburse;
	}

	/**
	 * A push message to pid over his connection, kept while he is offline: its title and text, and
	 * custom_content of the type with its data under the type's name in lower case.
	 */
	static void pushMessage(MoaServer server, long pid, String title, String text, String type, JsonObject data) {
		JsonObject custom = new JsonObject();
		custom.addProperty("type", type);
		custom.add(type.toLowerCase(Locale.ROOT), data);
		JsonObject msg = new JsonObject();
		msg.addProperty("title", title);
		msg.addProperty("description", text);
		msg.add("custom_content", custom);
		server.pushOrHold(pid, (short) ActionCodes.moduleOf(ActionCodes.PUSH_MESSAGE), ActionCodes.PUSH_MESSAGE,
				msg.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The records of one process (loadProcessHistory: processInstId, firstRecord, maxRecord): its
	 * application and the opinions given, oldest first, then the step now waiting.
	 */
	synchronized JsonObject history(ServerState.User u, Map<String, String> p) {
		Instance in = instances.get(longOf(p.get("processInstId")));
		if (in == null) {
			return WorkflowHandlers.fail("流程不存在");
		}
		JsonArray all = in.records.deepCopy();
		if (in.state == 0 && !in.deleted) {
			all.add(pending(in));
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
		String id = p.containsKey("processInstId") ? p.get("processInstId")
				: p.containsKey("processInstID") ? p.get("processInstID") : p.get("processId");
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
		pushDeleted(in);
		return WorkflowHandlers.ok(null);
	}

	/**
	 * The deleted processes of the asked kind (23: reports and their step settings, else the others;
	 * the company's for its admin, else the asking user's own), newest first, older than reqTime when given, at most limit.
	 */
	synchronized JsonObject deletedList(ServerState.User u, String body) {
		JsonObject b = parse(body);
		long before = b.has("reqTime") ? b.get("reqTime").getAsLong() : Long.MAX_VALUE;
		int limit = b.has("limit") ? b.get("limit").getAsInt() : Integer.MAX_VALUE;
		// processTypeId 23: deleted reimbursements (processes of type 20); 21 or none: the others
		boolean expenses = b.has("processTypeId") && "23".equals(b.get("processTypeId").getAsString());
		List<Instance> deleted = new ArrayList<Instance>();
		for (Instance in : instances.values()) {
			if (in.deleted && (u.admin || in.applicant == u.pid) && expenses == ("20".equals(in.type) || "11".equals(in.type))) {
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

	/** A signature image (uploadSignImage: fileKey and the image as base64 data). */
	synchronized JsonObject signImage(String body) {
		JsonObject b = parse(body);
		String key = b.has("fileKey") ? b.get("fileKey").getAsString() : "";
		byte[] data;
		try {
			data = Base64.getDecoder().decode(b.has("data") ? b.get("data").getAsString() : "");
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		if (key.length() == 0 || data.length == 0) {
			return WorkflowHandlers.fail("签名图片为空");
		}
		signImages.put(key, data.length);
		return WorkflowHandlers.ok(null);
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
		ServerState.User applicant = state.user(in.applicant);
		pushTasks(in, applicant == null ? "" : applicant.name);
		return WorkflowHandlers.ok(null);
	}
}
