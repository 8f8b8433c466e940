package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_AgentItem;
import com.garsadex.pocket.protobuf.PB_AgentReq;
import com.garsadex.pocket.protobuf.PB_AgentRsp;
import com.garsadex.pocket.protobuf.PB_CdaCustomer;
import com.garsadex.pocket.protobuf.PB_CdaListReq;
import com.garsadex.pocket.protobuf.PB_CdaListRsp;
import com.garsadex.pocket.protobuf.PB_CdaNumbersReq;
import com.garsadex.pocket.protobuf.PB_CdaNumbersRsp;
import com.garsadex.pocket.protobuf.PB_CdaRange;
import com.garsadex.pocket.protobuf.PB_CdaSalesOpp;
import com.garsadex.pocket.protobuf.PB_CdaSalesStage;
import com.garsadex.pocket.protobuf.PB_CdaStat;
import com.garsadex.pocket.protobuf.PB_CusTalk;
import com.garsadex.pocket.protobuf.PB_Legwork;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.wire.ByteString;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend server: the customer-analysis (统计订阅号) actions of module 30 and the
 * combined agent request (module 28) that carries several of them in one packet. The server's
 * customers start from cda_seed.json and take each customer the app creates (under the next free
 * id, answered back) or changes (CUSTOMER_SAVE); sales opportunities come from cda_seed.json (followed
 * by their creator) and take each one the app creates or changes (SALES_OPP_SAVE, numbered likewise,
 * with its stage's name and rate);
 * a user's own and viewable ones are listed (SALES_OPP_LIST). The company's sales stages start
 * from cda_seed.json (输单 0 %, 赢单 100 %), are read (SALES_STAGES_GET) and replaced as a whole
 * (SALES_STAGES_SAVE). The
 * company's deleted customers and sales opportunities (seeded) are listed (CUSTOMER_DELETED) and
 * restored with new followers (CUSTOMER_RESTORE). Follow-ups (talks and legwork visits) are
 * those FollowupHandlers keeps; a person's department is the user's deptId in the server
 * state. Every count is worked out from that data over the requested time ranges. A user's
 * DAY_NUMBERS request marks that day's report as read for CDA_READ_STATUS.
 */
public class CdaHandlers {

	static final int KIND_CUSTOMER = 1;
	static final int KIND_COM_RECORD = 2;
	static final int KIND_SALES_OPP = 3;

	/** A customer or a sales opportunity: what the statistics count. */
	static class Item {
		long id;
		long custId;
		String name;
		String addr;
		double price;
		long deadline;
		long createdBy;
		long createTime;
		/** a customer's last edit */
		long modifyTime;
		/** a customer's 编号 and 网址; its note is its 备注 */
		String number;
		String website;
		String note;
		/** a customer's place on the map, 0 and 0 when it has none */
		double latitude;
		double longitude;
		/** a customer's 标签 as the app sends them (its CustomerLabelDoc's JSON), null when it sent none */
		String labels;
		/** a customer's 联系人 as the app sends them (its CusContact list's JSON), null when it sent none */
		String contacts;
		/** a sales opportunity's stage (name and rate), null when it has none */
		String stepName;
		double stepPercent;
		List<Long> followers = new ArrayList<Long>();
	}

	private final Wire wire = new Wire();
	private final ServerState state;
	private static final Map<MoaServer, CdaHandlers> instances = new WeakHashMap<MoaServer, CdaHandlers>();

	final List<Item> customers = new ArrayList<Item>();
	private final List<Item> opps = new ArrayList<Item>();
	/** the company's deleted customers and sales opportunities, until restored */
	private final List<Item> deletedCustomers = new ArrayList<Item>();
	private final List<Item> deletedOpps = new ArrayList<Item>();
	/** the company's sales stages, in the order saved */
	private List<PB_CdaSalesStage> stages = new ArrayList<PB_CdaSalesStage>();
	/** the follow-ups FollowupHandlers keeps */
	private final List<FollowupHandlers.Followup> followups;
	/** pid -> midnights of the days whose report the user has opened */
	private final Map<Long, Set<Long>> readDays = new HashMap<Long, Set<Long>>();
	/** the actions a combined agent request may carry */
	private final Map<Integer, Handler> agentActions = new LinkedHashMap<Integer, Handler>();

	CdaHandlers(ServerState state, JsonObject seed, List<FollowupHandlers.Followup> followups) {
		this.state = state;
		this.followups = followups;
		for (String key : new String[] {"customers", "deletedCustomers"}) {
			for (JsonElement e : seed.getAsJsonArray(key)) {
				JsonObject o = e.getAsJsonObject();
				Item c = new Item();
				c.id = o.get("id").getAsLong();
				c.name = o.get("name").getAsString();
				c.addr = o.has("addr") ? o.get("addr").getAsString() : null;
				c.createdBy = o.get("createdBy").getAsLong();
				c.createTime = o.get("createTime").getAsLong();
				c.modifyTime = c.createTime;
				(key.equals("customers") ? customers : deletedCustomers).add(c);
			}
		}
		for (String key : new String[] {"salesOpps", "deletedSalesOpps"}) {
			for (JsonElement e : seed.getAsJsonArray(key)) {
				JsonObject o = e.getAsJsonObject();
				Item s = new Item();
				s.id = o.get("id").getAsLong();
				s.custId = o.get("custId").getAsLong();
				s.name = o.get("content").getAsString();
				s.price = o.get("salePrice").getAsDouble();
				s.deadline = o.get("deadline").getAsLong();
				s.createdBy = o.get("createdBy").getAsLong();
				s.createTime = o.get("createTime").getAsLong();
				s.stepName = o.has("stepName") ? o.get("stepName").getAsString() : null;
				s.stepPercent = o.has("stepPercent") ? o.get("stepPercent").getAsDouble() : 0;
				if (key.equals("salesOpps")) {
					s.followers.add(s.createdBy);
				}
				(key.equals("salesOpps") ? opps : deletedOpps).add(s);
			}
		}
		for (JsonElement e : seed.getAsJsonArray("salesStages")) {
			JsonObject o = e.getAsJsonObject();
			PB_CdaSalesStage s = new PB_CdaSalesStage();
			s.name = o.get("name").getAsString();
			s.percent = o.get("percent").getAsDouble();
			s.type = o.get("type").getAsInt();
			stages.add(s);
		}
	}

	static void register(MoaServer server) {
		final CdaHandlers h;
		try {
			h = new CdaHandlers(server.getState(), ServerState.loadSeedJson("cda_seed.json"), FollowupHandlers.of(server).followups);
		} catch (IOException e) {
			throw new IllegalStateException("cda_seed.json", e);
		}
		synchronized (CdaHandlers.class) {
			instances.put(server, h);
		}
		CustomerHandlers.register(server, h);
		h.agentAction(server, ActionCodes.CUSTOMER_GET_NUMBERS, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.numbers(KIND_CUSTOMER, h.wire.parseFrom(body, PB_CdaNumbersReq.class)).toByteArray();
			}
		});
		h.agentAction(server, ActionCodes.SALES_OPP_GET_NUMBERS, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.numbers(KIND_SALES_OPP, h.wire.parseFrom(body, PB_CdaNumbersReq.class)).toByteArray();
			}
		});
		h.agentAction(server, ActionCodes.COM_RECORD_GET_TREND, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.numbers(KIND_COM_RECORD, h.wire.parseFrom(body, PB_CdaNumbersReq.class)).toByteArray();
			}
		});
		h.agentAction(server, ActionCodes.ACTIVE_CUSTOMER_NUMBERS, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.activeCustomers(h.wire.parseFrom(body, PB_CdaNumbersReq.class)).toByteArray();
			}
		});
		h.agentAction(server, ActionCodes.DAY_NUMBERS, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.day(session.pid, h.wire.parseFrom(body, PB_CdaNumbersReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.AGENT_REQUEST, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.agent(session, h.wire.parseFrom(body, PB_AgentReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.CUSTOMER_SAVE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.saveCustomer(session.pid, h.wire.parseFrom(body, PB_CdaCustomer.class)).toByteArray();
			}
		});
		server.register(ActionCodes.CUSTOMER_DELETED, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.deleted(h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.CUSTOMER_RESTORE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.restore(h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.SALES_OPP_SAVE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.saveSalesOpp(session.pid, h.wire.parseFrom(body, PB_CdaSalesOpp.class)).toByteArray();
			}
		});
		server.register(ActionCodes.SALES_OPP_LIST, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.salesOpps(session.pid, h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.SALES_STAGES_GET, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.salesStages(null).toByteArray();
			}
		});
		server.register(ActionCodes.SALES_STAGES_SAVE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.salesStages(h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.CDA_READ_STATUS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.readStatus(session.pid, h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.CDA_NEW_CUSTOMERS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.newItems(false, h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.CDA_NEW_SALES_OPPS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.newItems(true, h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		Handler records = new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.newRecords(h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		};
		server.register(ActionCodes.CDA_NEW_COM_RECORDS, true, records);
		server.register(ActionCodes.CDA_NEW_COM_RECORDS_PERSONAL, true, records);
		server.register(ActionCodes.CDA_PERSON_STATISTICS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.statistics(false, h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
		server.register(ActionCodes.CDA_GROUP_STATISTICS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return h.statistics(true, h.wire.parseFrom(body, PB_CdaListReq.class)).toByteArray();
			}
		});
	}

	/** The customer analysis of a server, as register made it. */
	static synchronized CdaHandlers of(MoaServer server) {
		return instances.get(server);
	}

	private void agentAction(MoaServer server, int action, Handler handler) {
		agentActions.put(action, handler);
		server.register(action, true, handler);
	}

	/** Answers each item with the handler of its action, under the item's sid. */
	PB_AgentRsp agent(Session session, PB_AgentReq req) throws Exception {
		List<PB_AgentItem> out = new ArrayList<PB_AgentItem>();
		if (req.items != null) {
			for (PB_AgentItem item : req.items) {
				PB_AgentItem a = new PB_AgentItem();
				a.sid = item.sid;
				a.action = item.action;
				Handler handler = item.action == null ? null : agentActions.get(item.action);
				if (handler == null) {
					a.result = 7;
				} else {
					a.result = 0;
					a.data = ByteString.of(handler.handle(session, item.data == null ? new byte[0] : item.data.toByteArray()));
				}
				out.add(a);
			}
		}
		PB_AgentRsp rsp = new PB_AgentRsp();
		rsp.result = 0;
		rsp.items = out;
		return rsp;
	}

	private long deptOf(long pid) {
		ServerState.User u = state.user(pid);
		return u == null ? 0 : u.deptId;
	}

	/** Whether something created by pid at time falls in the range and its department/person filters. */
	private boolean matches(PB_CdaRange r, long pid, long time) {
		if (r == null) {
			return true;
		}
		if (r.stime != null && time < r.stime) {
			return false;
		}
		if (r.etime != null && time >= r.etime) {
			return false;
		}
		if (r.pids != null && !r.pids.isEmpty() && !r.pids.contains(pid)) {
			return false;
		}
		if (r.gids != null && !r.gids.isEmpty() && !r.gids.contains(deptOf(pid))) {
			return false;
		}
		return true;
	}

	/** Follow-ups of a record module: 0 customer talks and legwork visits, 1 sales-opportunity talks. */
	private boolean inModule(FollowupHandlers.Followup f, int module) {
		boolean sales = !f.legwork && f.salesId > 0;
		return module == 1 ? sales : !sales;
	}

	/** The time of the customer's newest follow-up (talk or visit), 0 when it has none. */
	long followTime(long customerId) {
		long newest = 0;
		for (FollowupHandlers.Followup f : followups) {
			newest = f.customerId == customerId ? Math.max(newest, f.time) : newest;
		}
		return newest;
	}

	/** One number per range, in the order of the ranges. */
	synchronized PB_CdaNumbersRsp numbers(int kind, PB_CdaNumbersReq req) {
		int module = req.module == null ? 0 : req.module;
		List<Long> numbers = new ArrayList<Long>();
		if (req.ranges != null) {
			for (PB_CdaRange r : req.ranges) {
				long n = 0;
				if (kind == KIND_COM_RECORD) {
					for (FollowupHandlers.Followup f : followups) {
						if (inModule(f, module) && matches(r, f.createdBy, f.time)) {
							n++;
						}
					}
				} else {
					for (Item i : kind == KIND_CUSTOMER ? customers : opps) {
						if (matches(r, i.createdBy, i.createTime)) {
							n++;
						}
					}
				}
				numbers.add(n);
			}
		}
		PB_CdaNumbersRsp rsp = new PB_CdaNumbersRsp();
		rsp.result = 0;
		rsp.numbers = numbers;
		return rsp;
	}

	/** Customers with at least one follow-up in the (first) range. */
	synchronized PB_CdaNumbersRsp activeCustomers(PB_CdaNumbersReq req) {
		PB_CdaRange r = req.ranges == null || req.ranges.isEmpty() ? null : req.ranges.get(0);
		Set<Long> active = new HashSet<Long>();
		for (FollowupHandlers.Followup f : followups) {
			if (f.customerId > 0 && matches(r, f.createdBy, f.time)) {
				active.add(f.customerId);
			}
		}
		PB_CdaNumbersRsp rsp = new PB_CdaNumbersRsp();
		rsp.result = 0;
		rsp.numbers = Collections.singletonList((long) active.size());
		return rsp;
	}

	/** The user opened the report of the day starting at the range's stime: marks it read, answers that day's new customers. */
	synchronized PB_CdaNumbersRsp day(long pid, PB_CdaNumbersReq req) {
		PB_CdaNumbersRsp rsp = numbers(KIND_CUSTOMER, req);
		if (req.ranges != null && !req.ranges.isEmpty() && req.ranges.get(0).stime != null) {
			Set<Long> days = readDays.get(pid);
			if (days == null) {
				days = new HashSet<Long>();
				readDays.put(pid, days);
			}
			days.add(req.ranges.get(0).stime);
		}
		return rsp;
	}

	/**
	 * Adds the customer the app created (no id) under the next id free of all customers, deleted
	 * ones too, or replaces the one of that id it changed (adding it under that id when unknown),
	 * its last edit at the time the app gives; answers the customer saved.
	 */
	synchronized PB_CdaListRsp saveCustomer(long pid, PB_CdaCustomer p) {
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		if (p.name == null) {
			rsp.result = 1;
			return rsp;
		}
		Item c = null;
		long max = 0;
		for (Item i : all(customers, deletedCustomers)) {
			max = Math.max(max, i.id);
			if (p.id != null && i.id == p.id) {
				c = i;
			}
		}
		if (c == null) {
			c = new Item();
			c.id = p.id == null || p.id <= 0 ? max + 1 : p.id;
			c.createdBy = p.principal_id == null ? pid : p.principal_id;
			c.createTime = p.create_time == null ? System.currentTimeMillis() : p.create_time;
			customers.add(c);
		}
		c.name = p.name;
		c.addr = p.addr;
		c.number = p.custmno;
		c.website = p.websites;
		c.note = p.introduction;
		c.latitude = p.latitude == null ? 0 : p.latitude;
		c.longitude = p.longitude == null ? 0 : p.longitude;
		c.labels = p.labels;
		c.contacts = p.contacts;
		c.modifyTime = p.modify_time == null ? System.currentTimeMillis() : p.modify_time;
		rsp.result = 0;
		rsp.customers = Collections.singletonList(customer(c));
		return rsp;
	}

	/**
	 * Adds the sales opportunity the app created (no id) under the next id free of all of them,
	 * deleted ones too, followed by those it names (else by its creator), or changes the one of
	 * that id; answers the one saved.
	 */
	synchronized PB_CdaListRsp saveSalesOpp(long pid, PB_CdaSalesOpp p) {
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = p.content == null ? 1 : ErrorCodes.ITEM_NOT_FOUND;
		Item s = null;
		long max = 0;
		for (Item i : all(opps, deletedOpps)) {
			max = Math.max(max, i.id);
			s = p.id != null && i.id == p.id && opps.contains(i) ? i : s;
		}
		if (p.content == null || s == null && p.id != null && p.id > 0) {
			return rsp;
		}
		if (s == null) {
			s = new Item();
			s.id = max + 1;
			s.createdBy = pid;
			s.createTime = System.currentTimeMillis();
			opps.add(s);
		}
		s.custId = p.cust_id == null ? 0 : p.cust_id;
		s.name = p.content;
		s.price = p.sale_price == null ? 0 : p.sale_price;
		s.deadline = p.deadline == null ? 0 : p.deadline;
		s.note = p.note;
		s.stepName = p.step_name;
		s.stepPercent = p.step_percent == null ? 0 : p.step_percent;
		s.followers = p.followers == null || p.followers.isEmpty() ? new ArrayList<Long>(Collections.singletonList(pid)) : new ArrayList<Long>(p.followers);
		rsp.result = 0;
		rsp.opps = Collections.singletonList(salesOpp(s));
		return rsp;
	}

	/**
	 * Sales opportunities the user follows or whose customer is his (principal or follower) (module 0),
	 * or (module 1) those he does not follow that one of range.pids follows (anyone's when pids is
	 * empty): the viewing right the app holds; with their customers.
	 */
	synchronized PB_CdaListRsp salesOpps(long pid, PB_CdaListReq req) {
		List<Long> pids = req.range == null || req.range.pids == null ? new ArrayList<Long>() : req.range.pids;
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = 0;
		rsp.opps = new ArrayList<PB_CdaSalesOpp>();
		rsp.customers = new ArrayList<PB_CdaCustomer>();
		for (Item s : opps) {
			boolean viewable = pids.isEmpty();
			for (Long f : s.followers) {
				viewable |= pids.contains(f);
			}
			boolean mine = s.followers.contains(pid);
			for (Item c : customers) {
				mine |= c.id == s.custId && (c.createdBy == pid || c.followers.contains(pid));
			}
			if (req.module != null && req.module == 1 ? !s.followers.contains(pid) && viewable : mine) {
				rsp.opps.add(salesOpp(s));
				addCustomer(rsp, s, customers);
			}
		}
		return rsp;
	}

	/** The company's sales stages, first replaced by those of the request when one is given. */
	synchronized PB_CdaListRsp salesStages(PB_CdaListReq save) {
		if (save != null) {
			stages = save.stages == null ? new ArrayList<PB_CdaSalesStage>() : new ArrayList<PB_CdaSalesStage>(save.stages);
		}
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = 0;
		rsp.stages = new ArrayList<PB_CdaSalesStage>(stages);
		return rsp;
	}

	/** The name of the live customer of that id, null for a deleted or unknown one. */
	synchronized String customerName(long id) {
		for (Item c : customers) {
			if (c.id == id) {
				return c.name;
			}
		}
		return null;
	}

	/** Adds to the answer the customer, among those, of the sales opportunity. */
	private static void addCustomer(PB_CdaListRsp rsp, Item s, List<Item> among) {
		for (Item c : among) {
			if (c.id == s.custId) {
				rsp.customers.add(customer(c));
			}
		}
	}

	private static List<Item> all(List<Item> live, List<Item> deleted) {
		List<Item> all = new ArrayList<Item>(live);
		all.addAll(deleted);
		return all;
	}

	/** The company's deleted customers (kind 1) or sales opportunities (kind 3, with their customers). */
	synchronized PB_CdaListRsp deleted(PB_CdaListReq req) {
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = 0;
		rsp.customers = new ArrayList<PB_CdaCustomer>();
		if (req.kind != null && req.kind == KIND_SALES_OPP) {
			rsp.opps = new ArrayList<PB_CdaSalesOpp>();
			for (Item s : deletedOpps) {
				rsp.opps.add(salesOpp(s));
				addCustomer(rsp, s, all(customers, deletedCustomers));
			}
		} else {
			for (Item c : deletedCustomers) {
				rsp.customers.add(customer(c));
			}
		}
		return rsp;
	}

	/** Restores the deleted customer (kind 1) or sales opportunity (kind 3) of id start, its followers those of range.pids. */
	synchronized PB_CdaListRsp restore(PB_CdaListReq req) {
		boolean opp = req.kind != null && req.kind == KIND_SALES_OPP;
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = ErrorCodes.ITEM_NOT_FOUND;
		for (Item i : opp ? deletedOpps : deletedCustomers) {
			if (req.start != null && i.id == req.start) {
				(opp ? deletedOpps : deletedCustomers).remove(i);
				i.followers = req.range == null || req.range.pids == null ? new ArrayList<Long>() : new ArrayList<Long>(req.range.pids);
				(opp ? opps : customers).add(i);
				rsp.result = 0;
				break;
			}
		}
		return rsp;
	}

	synchronized PB_CdaListRsp readStatus(long pid, PB_CdaListReq req) {
		Set<Long> days = readDays.get(pid);
		List<PB_CdaStat> stats = new ArrayList<PB_CdaStat>();
		if (req.times != null) {
			for (Long t : req.times) {
				PB_CdaStat s = new PB_CdaStat();
				s.time = t;
				s.read = days != null && days.contains(t);
				stats.add(s);
			}
		}
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = 0;
		rsp.stats = stats;
		return rsp;
	}

	/**
	 * New customers (or sales opportunities) of the range, by id descending (ascending when asc),
	 * after the id start when start > 0, at most count when count > 0.
	 */
	synchronized PB_CdaListRsp newItems(boolean salesOpps, PB_CdaListReq req) {
		final boolean asc = req.asc != null && req.asc;
		long start = req.start == null ? 0 : req.start;
		int count = req.count == null ? 0 : req.count;
		List<Item> found = new ArrayList<Item>();
		for (Item i : salesOpps ? opps : customers) {
			if (!matches(req.range, i.createdBy, i.createTime)) {
				continue;
			}
			if (start > 0 && (asc ? i.id <= start : i.id >= start)) {
				continue;
			}
			found.add(i);
		}
		Collections.sort(found, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return asc ? Long.compare(a.id, b.id) : Long.compare(b.id, a.id);
			}
		});
		if (count > 0 && found.size() > count) {
			found = found.subList(0, count);
		}
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = 0;
		if (salesOpps) {
			List<PB_CdaSalesOpp> list = new ArrayList<PB_CdaSalesOpp>();
			for (Item i : found) {
				list.add(salesOpp(i));
			}
			rsp.opps = list;
		} else {
			List<PB_CdaCustomer> list = new ArrayList<PB_CdaCustomer>();
			for (Item i : found) {
				list.add(customer(i));
			}
			rsp.customers = list;
		}
		return rsp;
	}

	private static PB_CdaSalesOpp salesOpp(Item i) {
		PB_CdaSalesOpp p = new PB_CdaSalesOpp();
		p.id = i.id;
		p.cust_id = i.custId;
		p.content = i.name;
		p.sale_price = i.price;
		p.deadline = i.deadline;
		p.note = i.note;
		p.step_name = i.stepName;
		p.step_percent = i.stepName == null ? null : i.stepPercent;
		p.followers = new ArrayList<Long>(i.followers);
		return p;
	}

	private static PB_CdaCustomer customer(Item i) {
		PB_CdaCustomer p = new PB_CdaCustomer();
		p.id = i.id;
		p.name = i.name;
		p.addr = i.addr;
		p.principal_id = i.createdBy;
		p.create_time = i.createTime;
		p.modify_time = i.modifyTime;
		p.custmno = i.number;
		p.websites = i.website;
		p.introduction = i.note;
		p.latitude = i.latitude;
		p.longitude = i.longitude;
		p.labels = i.labels;
		p.contacts = i.contacts;
		return p;
	}

	/**
	 * New follow-ups of the record module in the range, newest first (oldest first when asc),
	 * before (after when asc) the time start when start > 0, at most count when count > 0.
	 */
	synchronized PB_CdaListRsp newRecords(PB_CdaListReq req) {
		final boolean asc = req.asc != null && req.asc;
		int module = req.module == null ? 0 : req.module;
		long start = req.start == null ? 0 : req.start;
		int count = req.count == null ? 0 : req.count;
		List<FollowupHandlers.Followup> found = new ArrayList<FollowupHandlers.Followup>();
		for (FollowupHandlers.Followup f : followups) {
			if (!inModule(f, module) || !matches(req.range, f.createdBy, f.time)) {
				continue;
			}
			if (start > 0 && (asc ? f.time <= start : f.time >= start)) {
				continue;
			}
			found.add(f);
		}
		Collections.sort(found, new Comparator<FollowupHandlers.Followup>() {
			public int compare(FollowupHandlers.Followup a, FollowupHandlers.Followup b) {
				return asc ? Long.compare(a.time, b.time) : Long.compare(b.time, a.time);
			}
		});
		if (count > 0 && found.size() > count) {
			found = found.subList(0, count);
		}
		List<PB_CusTalk> talks = new ArrayList<PB_CusTalk>();
		List<PB_Legwork> legworks = new ArrayList<PB_Legwork>();
		for (FollowupHandlers.Followup f : found) {
			f.addTo(talks, legworks);
		}
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = 0;
		rsp.talks = talks;
		rsp.legworks = legworks;
		return rsp;
	}

	/** New items of the kind in the range, summed per creator (or per creator's department). */
	synchronized PB_CdaListRsp statistics(boolean byGroup, PB_CdaListReq req) {
		int kind = req.kind == null ? KIND_CUSTOMER : req.kind;
		int module = req.module == null ? 0 : req.module;
		Map<Long, Integer> totals = new LinkedHashMap<Long, Integer>();
		List<long[]> created = new ArrayList<long[]>();
		if (kind == KIND_COM_RECORD) {
			for (FollowupHandlers.Followup f : followups) {
				if (inModule(f, module)) {
					created.add(new long[] {f.createdBy, f.time});
				}
			}
		} else {
			for (Item i : kind == KIND_CUSTOMER ? customers : opps) {
				created.add(new long[] {i.createdBy, i.createTime});
			}
		}
		for (long[] c : created) {
			if (matches(req.range, c[0], c[1])) {
				long key = byGroup ? deptOf(c[0]) : c[0];
				Integer n = totals.get(key);
				totals.put(key, n == null ? 1 : n + 1);
			}
		}
		List<PB_CdaStat> stats = new ArrayList<PB_CdaStat>();
		for (Map.Entry<Long, Integer> e : totals.entrySet()) {
			PB_CdaStat s = new PB_CdaStat();
			s.id = e.getKey();
			s.total = e.getValue();
			stats.add(s);
		}
		PB_CdaListRsp rsp = new PB_CdaListRsp();
		rsp.result = 0;
		rsp.stats = stats;
		return rsp;
	}
}
