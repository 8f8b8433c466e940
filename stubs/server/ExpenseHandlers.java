package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend's expense (reimbursement) methods on the workflow platform
 * (srv.action?method=...): the company's expense types and approval-step setting, each user's
 * purchases (seeded from expense_seed.json, as the company's card records bring them in) and the
 * expense reports, kept in memory. A purchase put on a report is used. An approved application
 * for reimbursement steps (workflow type 20) becomes the approval-step setting. A report sent runs
 * as a process (ProcessHandlers) of its id: its approvers, then its cashier, each pushed the task
 * in turn; its state (0 in approval, 1 passed, 2 returned) and its current step's member follow
 * their decisions. Answers as
 * WorkflowHandlers does.
 */
class ExpenseHandlers {

	/** The expense types a new company starts with (the backend's default setting). */
	private static final String[] DEFAULT_TYPES = { "交通", "餐饮", "住宿", "办公", "通讯", "其他" };

	private final MoaServer server;
	private final WorkflowHandlers auth;
	private final JsonArray types = new JsonArray();
	/** The approval-step setting {"id","members","approvers","cashier"}, null until saved. */
	private JsonObject config;
	private final Map<Long, JsonObject> purchases = new LinkedHashMap<Long, JsonObject>();
	private final Map<Long, JsonObject> reports = new LinkedHashMap<Long, JsonObject>();
	private long nextId = 5001;

	private static final Map<MoaServer, ExpenseHandlers> instances = new WeakHashMap<MoaServer, ExpenseHandlers>();

	/** The expense state of a running server, for the workflow part whose approvals change it. */
	static synchronized ExpenseHandlers of(MoaServer server) {
		return instances.get(server);
	}

	ExpenseHandlers(MoaServer server) {
		this.server = server;
		this.auth = new WorkflowHandlers(server.getState());
		try {
			for (JsonElement p : ServerState.loadSeedJson("expense_seed.json").getAsJsonArray("purchases")) {
				JsonObject purchase = p.getAsJsonObject().deepCopy();
				purchase.addProperty("serverId", nextId);
				purchase.addProperty("version", 1);
				purchases.put(nextId++, purchase);
			}
		} catch (IOException ex) {
			throw new IllegalStateException("expense_seed.json", ex);
		}
		for (int i = 0; i < DEFAULT_TYPES.length; i++) {
			JsonObject t = new JsonObject();
			t.addProperty("id", i + 1);
			t.addProperty("name", DEFAULT_TYPES[i]);
			t.addProperty("icon", "");
			types.add(t);
		}
	}

	static void register(MoaServer server) {
		final ExpenseHandlers e = new ExpenseHandlers(server);
		synchronized (ExpenseHandlers.class) {
			instances.put(server, e);
		}
		HttpJsonServer http = server.getHttp();
		http.register("getPurchases", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return e.purchases(e.auth.user(p));
			}
		});
		http.register("getPurchaseTypes", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				e.auth.user(p);
				return e.types();
			}
		});
		http.register("getReimburseConfig", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				e.auth.user(p);
				return e.config();
			}
		});
		http.register("saveReimburseSteps", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				e.auth.user(p);
				return e.saveSteps(body);
			}
		});
		http.register("savePurchase", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return e.savePurchase(e.auth.user(p), body);
			}
		});
		http.register("createReimburse", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return e.send(e.auth.user(p), body, false);
			}
		});
		http.register("updateReimburse", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return e.send(e.auth.user(p), body, true);
			}
		});
		http.register("searchReimburse", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return e.search(e.auth.user(p), body);
			}
		});
		http.register("getReimburseDetail", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				e.auth.user(p);
				return e.detail(body);
			}
		});
	}

	private static JsonObject parse(String body) {
		try {
			return new JsonParser().parse(body).getAsJsonObject();
		} catch (RuntimeException ex) {
			return null;
		}
	}

	synchronized JsonObject types() {
		return WorkflowHandlers.ok(types.deepCopy());
	}

	synchronized JsonObject config() {
		if (config == null) {
			return WorkflowHandlers.fail("尚未设置报销审批步骤");
		}
		return WorkflowHandlers.ok(config.deepCopy());
	}

	/** At least one approver and a cashier; the setting keeps its id once it has one. */
	synchronized JsonObject saveSteps(String body) {
		JsonObject b = parse(body);
		if (b == null || !b.has("approvers") || b.getAsJsonArray("approvers").size() == 0) {
			return WorkflowHandlers.fail("请添加审批人");
		}
		if (!b.has("cashier")) {
			return WorkflowHandlers.fail("请选择出纳");
		}
		JsonObject c = new JsonObject();
		c.addProperty("id", config == null ? nextId++ : config.get("id").getAsLong());
		c.add("members", b.has("members") ? b.get("members") : new JsonArray());
		c.add("approvers", b.get("approvers"));
		c.add("cashier", b.get("cashier"));
		config = c;
		return WorkflowHandlers.ok(null);
	}

	/** The user's purchases, each with its type's name and whether a report uses it (isUsed 1). */
	synchronized JsonObject purchases(ServerState.User u) {
		JsonArray list = new JsonArray();
		for (JsonObject p : purchases.values()) {
			if (p.get("owner").getAsLong() != u.pid) {
				continue;
			}
			JsonObject o = p.deepCopy();
			for (JsonElement t : types) {
				if (o.has("purchaseTypeId") && t.getAsJsonObject().get("id").getAsLong() == o.get("purchaseTypeId").getAsLong()) {
					o.add("purchaseTypeName", t.getAsJsonObject().get("name"));
				}
			}
			if (!o.has("isUsed")) {
				o.addProperty("isUsed", 0);
			}
			list.add(o);
		}
		return WorkflowHandlers.ok(list);
	}

	/**
	 * An approved application for reimbursement steps: its value {"reimPid","approve":[..],
	 * "cashier"} becomes the setting, for the member it names.
	 */
	synchronized void applySteps(JsonObject reimburse) {
		JsonObject b = new JsonObject();
		JsonArray members = new JsonArray();
		if (reimburse.has("reimPid")) {
			members.add(reimburse.get("reimPid"));
		}
		b.add("members", members);
		b.add("approvers", reimburse.has("approve") ? reimburse.get("approve") : new JsonArray());
		if (reimburse.has("cashier")) {
			b.add("cashier", reimburse.get("cashier"));
		}
		saveSteps(b.toString());
	}

	/** New (serverId 0, or unknown with the same appFlagId resent) or changed; each save bumps version. */
	synchronized JsonObject savePurchase(ServerState.User u, String body) {
		JsonObject b = parse(body);
		if (b == null || !b.has("amount") || b.get("amount").getAsDouble() <= 0) {
			return WorkflowHandlers.fail("金额须大于0");
		}
		long id = b.has("serverId") ? b.get("serverId").getAsLong() : 0;
		JsonObject old = purchases.get(id);
		if (old == null && b.has("appFlagId")) {
			for (JsonObject p : purchases.values()) {
				if (b.get("appFlagId").equals(p.get("appFlagId")) && p.get("owner").getAsLong() == u.pid) {
					old = p;
				}
			}
		}
		if (old != null && old.get("owner").getAsLong() != u.pid) {
			return WorkflowHandlers.fail("不能修改别人的消费记录");
		}
		long version = old == null ? 1 : old.get("version").getAsLong() + 1;
		long serverId = old == null ? nextId++ : old.get("serverId").getAsLong();
		b.addProperty("serverId", serverId);
		b.addProperty("version", version);
		b.addProperty("owner", u.pid);
		purchases.put(serverId, b);
		JsonObject r = new JsonObject();
		r.addProperty("serverId", serverId);
		r.addProperty("version", version);
		return WorkflowHandlers.ok(r);
	}

	/** Needs a title and a line; the approvers and cashier come from the approval-step setting. */
	synchronized JsonObject saveReport(ServerState.User u, String body, boolean update) {
		JsonObject b = parse(body);
		if (b == null || !b.has("title") || b.get("title").getAsString().trim().length() == 0) {
			return WorkflowHandlers.fail("请填写报销标题");
		}
		if (!b.has("lines") || b.getAsJsonArray("lines").size() == 0) {
			return WorkflowHandlers.fail("请选择消费记录");
		}
		if (config == null) {
			return WorkflowHandlers.fail("尚未设置报销审批步骤");
		}
		long id;
		if (update) {
			id = b.has("id") ? b.get("id").getAsLong() : 0;
			JsonObject old = reports.get(id);
			if (old == null) {
				return WorkflowHandlers.fail("报销单不存在");
			}
			if (old.get("applicant").getAsLong() != u.pid) {
				return WorkflowHandlers.fail("只能修改自己的报销单");
			}
		} else {
			id = nextId++;
		}
		b.addProperty("id", id);
		b.addProperty("applicant", u.pid);
		JsonArray acts = new JsonArray();
		for (JsonElement approver : config.getAsJsonArray("approvers")) {
			JsonObject act = new JsonObject();
			act.add("approver", approver);
			acts.add(act);
		}
		b.add("actExts", acts);
		b.add("cashier", config.get("cashier"));
		b.addProperty("state", 0);
		b.add("current", config.getAsJsonArray("approvers").get(0));
		reports.put(id, b);
		// the purchases on the report are used now; their new version tells the phones
		for (JsonElement line : b.getAsJsonArray("lines")) {
			JsonObject purchase = line.getAsJsonObject().has("purchaseId")
					? purchases.get(line.getAsJsonObject().get("purchaseId").getAsLong()) : null;
			if (purchase != null && purchase.get("owner").getAsLong() == u.pid) {
				purchase.addProperty("isUsed", 1);
				purchase.addProperty("version", purchase.get("version").getAsLong() + 1);
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("id", id);
		return WorkflowHandlers.ok(r);
	}

	/** A report saved runs as a process, started outside this lock (the process part calls in here). */
	JsonObject send(ServerState.User u, String body, boolean update) {
		JsonObject r = saveReport(u, body, update);
		if (r.get("success").getAsBoolean()) {
			JsonObject report;
			synchronized (this) {
				report = reports.get(r.getAsJsonObject("data").get("id").getAsLong()).deepCopy();
			}
			List<Long> steps = new ArrayList<Long>();
			for (JsonElement act : report.getAsJsonArray("actExts")) {
				steps.add(act.getAsJsonObject().get("approver").getAsLong());
			}
			steps.add(report.get("cashier").getAsLong());
			ProcessHandlers.of(server).runReport(u, report, steps);
		}
		return r;
	}

	/** The state of a report's process and the one now to act on it, as its approvers decide it. */
	synchronized void setState(long id, int state, long current) {
		if (reports.containsKey(id)) {
			reports.get(id).addProperty("state", state);
			reports.get(id).addProperty("current", current);
		}
	}

	/** The user's own reports whose title holds the keyword, newest first, after the offset's report id. */
	synchronized JsonObject search(ServerState.User u, String body) {
		JsonObject b = parse(body);
		String keyword = b == null || !b.has("keyword") ? "" : b.get("keyword").getAsString().trim();
		long offset = b == null || !b.has("offset") ? 0 : b.get("offset").getAsLong();
		int limit = b == null || !b.has("limit") ? 20 : b.get("limit").getAsInt();
		if (keyword.isEmpty()) {
			return WorkflowHandlers.fail("请输入关键字");
		}
		List<Long> ids = new ArrayList<Long>(reports.keySet());
		Collections.reverse(ids);
		JsonArray items = new JsonArray();
		for (Long id : ids) {
			JsonObject r = reports.get(id);
			if (items.size() >= limit || (offset > 0 && id >= offset) || r.get("applicant").getAsLong() != u.pid
					|| !r.get("title").getAsString().contains(keyword)) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.addProperty("expenseId", id);
			item.addProperty("ownerId", u.pid);
			item.addProperty("content", r.get("title").getAsString());
			item.addProperty("amount", r.has("totalAmount") ? r.get("totalAmount").getAsDouble() : 0);
			items.add(item);
		}
		JsonObject data = new JsonObject();
		data.add("items", items);
		return WorkflowHandlers.ok(data);
	}

	synchronized JsonObject detail(String body) {
		JsonObject b = parse(body);
		JsonObject report = null;
		try {
			report = b == null ? null : reports.get(b.get("id").getAsLong());
		} catch (RuntimeException ex) {
			report = null;
		}
		if (report == null) {
			return WorkflowHandlers.fail("报销单不存在");
		}
		return WorkflowHandlers.ok(report.deepCopy());
	}
}
