package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend server: the company's customer data beside the analysis (module 30,
 * JSON bodies). A name search over the server's customers (those of CdaHandlers); the company's
 * customer tags, kept as the document the app saves; the followers the app adds to or drops from a
 * customer (CUSTOMER_FOLLOWERS), by which search answers a user's own; the company's customer field
 * settings, kept as the app saves them (new properties numbered); each customer's edit history, an
 * entry per edit with its operator and time; the SMS mass-texting account. The account
 * starts unpaid (status 2, nothing left); its messages are those of the store's paid orders of the
 * mass-texting product (paid only by a test's own call). Each send takes its messages from the
 * balance and is recorded; the rules (sign, length of one message, forbidden words) are set by
 * {@link #setSmsRules}, and texts may be sent all day.
 */
public class CustomerHandlers {

	private static final Map<MoaServer, CustomerHandlers> instances = new WeakHashMap<MoaServer, CustomerHandlers>();

	/** the store product whose paid orders ("num" messages each, as the order screen sends it) fill the account */
	private static final String SMS_PRODUCT = "massText";

	private final MoaServer server;
	private final CdaHandlers cda;
	/** the company's tag document (CustomerLabelDoc as JSON), none until the app saves one */
	private JsonElement labels;
	/** the company's field settings (the app's attrs and properties), none until the app saves them */
	private JsonArray attrs;
	private JsonArray properties;
	/** the last id given to a property */
	private long propertySeq;
	/** customer id -> its edit history, oldest first */
	private final Map<Long, JsonArray> histories = new HashMap<Long, JsonArray>();
	/** the messages sent so far */
	private long smsUsed;
	private long smsStart;
	private long smsEnd;
	private String smsSign = "";
	private int smsEachLength = 50;
	private String smsForbidden = "";
	/** newest first */
	private final List<JsonObject> smsRecords = new ArrayList<JsonObject>();

	CustomerHandlers(MoaServer server, CdaHandlers cda) {
		this.server = server;
		this.cda = cda;
		// the hours texts may be sent in: from midnight to the day's last second
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		smsStart = day.getTimeInMillis();
		smsEnd = smsStart + 24L * 3600 * 1000 - 1000;
	}

	/** The customer data of a server, as register made it. */
	public static synchronized CustomerHandlers of(MoaServer server) {
		return instances.get(server);
	}

	static void register(MoaServer server, CdaHandlers cda) {
		final CustomerHandlers h = new CustomerHandlers(server, cda);
		synchronized (CustomerHandlers.class) {
			instances.put(server, h);
		}
		server.register(ActionCodes.CUSTOMER_SEARCH, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.search(session.pid, parse(body)));
			}
		});
		server.register(ActionCodes.CUSTOMER_FOLLOWERS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.followers(parse(body)));
			}
		});
		server.register(ActionCodes.CUSTOMER_LABELS_GET, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.labels());
			}
		});
		server.register(ActionCodes.CUSTOMER_LABELS_SAVE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.saveLabels(parse(body)));
			}
		});
		server.register(ActionCodes.CUSTOMER_ATTRS_GET, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.attrs());
			}
		});
		server.register(ActionCodes.CUSTOMER_ATTRS_SAVE, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.saveAttrs(parse(body)));
			}
		});
		server.register(ActionCodes.CUSTOMER_HISTORY_GET, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.history(parse(body)));
			}
		});
		server.register(ActionCodes.CUSTOMER_HISTORY_ADD, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.addHistory(session.pid, parse(body)));
			}
		});
		server.register(ActionCodes.CUSTOMER_SMS_ACCOUNT, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.smsAccount());
			}
		});
		server.register(ActionCodes.CUSTOMER_SMS_SEND, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.smsSend(session.pid, parse(body)));
			}
		});
		server.register(ActionCodes.CUSTOMER_SMS_RECORDS, true, new Handler() {
			public byte[] handle(Session session, byte[] body) throws Exception {
				return bytes(h.smsRecords(parse(body)));
			}
		});
	}

	private static JsonObject parse(byte[] body) {
		JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static byte[] bytes(JsonObject o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static JsonObject result(int code) {
		JsonObject r = new JsonObject();
		r.addProperty("result", code);
		return r;
	}

	/**
	 * Customers whose name holds the keyword (any case), newest first, none of "excluded", at most
	 * "count". Type 0: the user's own (principal or follower); type 1: others' whose principal is in
	 * "principals" (any when "all"), the viewing right the app holds. "more" tells whether more
	 * matched than were answered. followTime is the time of the customer's newest follow-up (0 for none).
	 */
	JsonObject search(long pid, JsonObject req) {
		String key = req.has("keyword") ? req.get("keyword").getAsString().trim().toLowerCase() : "";
		int type = req.has("type") ? req.get("type").getAsInt() : 0;
		int count = req.has("count") ? req.get("count").getAsInt() : 20;
		boolean all = req.has("all") && req.get("all").getAsBoolean();
		List<Long> principals = longs(req.getAsJsonArray("principals"));
		List<Long> excluded = longs(req.getAsJsonArray("excluded"));
		List<CdaHandlers.Item> found = new ArrayList<CdaHandlers.Item>();
		synchronized (cda) {
			for (CdaHandlers.Item c : cda.customers) {
				boolean mine = c.createdBy == pid || c.followers.contains(pid);
				boolean inScope = type == 0 ? mine : !mine && (all || principals.contains(c.createdBy));
				if (inScope && c.name != null && c.name.toLowerCase().contains(key) && !excluded.contains(c.id)) {
					found.add(c);
				}
			}
		}
		Collections.sort(found, new Comparator<CdaHandlers.Item>() {
			public int compare(CdaHandlers.Item a, CdaHandlers.Item b) {
				return Long.compare(b.createTime, a.createTime);
			}
		});
		JsonArray out = new JsonArray();
		for (CdaHandlers.Item c : found.subList(0, Math.min(count, found.size()))) {
			JsonObject o = new JsonObject();
			o.addProperty("id", c.id);
			o.addProperty("name", c.name);
			o.addProperty("addr", c.addr);
			o.addProperty("principalId", c.createdBy);
			o.addProperty("createTime", c.createTime);
			o.addProperty("modifyTime", c.modifyTime);
			o.addProperty("custmno", c.number);
			o.addProperty("websites", c.website);
			o.addProperty("introduction", c.note);
			o.addProperty("latitude", c.latitude);
			o.addProperty("longitude", c.longitude);
			o.addProperty("labels", c.labels);
			o.addProperty("contacts", c.contacts);
			o.addProperty("followTime", cda.followTime(c.id));
			o.add("followIds", new Gson().toJsonTree(c.followers));
			out.add(o);
		}
		JsonObject r = result(0);
		r.add("customers", out);
		r.addProperty("more", found.size() > count);
		return r;
	}

	/** The customer of "id" followed also by "added" and no longer by "dropped", edited now; answers its followers. */
	JsonObject followers(JsonObject req) {
		long id = req.has("id") ? req.get("id").getAsLong() : 0;
		synchronized (cda) {
			for (CdaHandlers.Item c : cda.customers) {
				if (c.id == id) {
					c.followers.removeAll(longs(req.getAsJsonArray("dropped")));
					c.modifyTime = System.currentTimeMillis();
					for (Long f : longs(req.getAsJsonArray("added"))) {
						if (!c.followers.contains(f)) {
							c.followers.add(f);
						}
					}
					JsonObject r = result(0);
					r.add("followIds", new Gson().toJsonTree(c.followers));
					return r;
				}
			}
		}
		return result(ErrorCodes.CUSTOMER_DELETED);
	}

	private static List<Long> longs(JsonArray a) {
		List<Long> list = new ArrayList<Long>();
		if (a != null) {
			for (JsonElement e : a) {
				list.add(e.getAsLong());
			}
		}
		return list;
	}

	synchronized JsonObject labels() {
		JsonObject r = result(0);
		if (labels != null) {
			r.add("labels", labels);
		}
		return r;
	}

	synchronized JsonObject saveLabels(JsonObject req) {
		if (!req.has("labels") || !req.get("labels").isJsonObject()) {
			return result(ErrorCodes.ITEM_NOT_FOUND);
		}
		labels = req.get("labels");
		return result(0);
	}

	synchronized JsonObject attrs() {
		JsonObject r = result(0);
		if (attrs != null) {
			r.add("attrs", attrs);
			r.add("properties", properties);
		}
		return r;
	}

	/** Keeps the field settings the app saves; a new property (id 0 or less) gets the next id. Answers them as kept. */
	synchronized JsonObject saveAttrs(JsonObject req) {
		if (!req.has("attrs") || !req.get("attrs").isJsonArray()) {
			return result(ErrorCodes.ITEM_NOT_FOUND);
		}
		JsonArray props = req.has("properties") && req.get("properties").isJsonArray() ? req.getAsJsonArray("properties") : new JsonArray();
		for (JsonElement p : props) {
			propertySeq = Math.max(propertySeq, p.getAsJsonObject().get("id").getAsLong());
		}
		for (JsonElement p : props) {
			if (p.getAsJsonObject().get("id").getAsLong() <= 0) {
				p.getAsJsonObject().addProperty("id", ++propertySeq);
			}
		}
		attrs = req.getAsJsonArray("attrs");
		properties = props;
		return attrs();
	}

	/** The customer's edit history, oldest first. */
	synchronized JsonObject history(JsonObject req) {
		JsonArray list = histories.get(req.has("customerId") ? req.get("customerId").getAsLong() : 0);
		JsonObject r = result(0);
		r.add("entries", list == null ? new JsonArray() : list);
		return r;
	}

	/** Adds the user's edit (its changes) to the customer's history: the next sid, the user and his name as its operator, now. */
	synchronized JsonObject addHistory(long pid, JsonObject req) {
		long id = req.has("customerId") ? req.get("customerId").getAsLong() : 0;
		JsonArray list = histories.get(id);
		if (list == null) {
			list = new JsonArray();
			histories.put(id, list);
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("sid", list.size() + 1);
		JsonObject operator = new JsonObject();
		operator.addProperty("userId", pid);
		ServerState.User user = server.getState().user(pid);
		operator.addProperty("name", user == null ? String.valueOf(pid) : user.name);
		entry.add("operator", operator);
		entry.addProperty("time", System.currentTimeMillis());
		entry.add("changes", req.has("changes") ? req.get("changes") : new JsonArray());
		list.add(entry);
		return result(0);
	}

	/** The account's rules, as a test sets them: the sign, the length of one message and the forbidden words (comma-separated). */
	public synchronized void setSmsRules(String sign, int eachLength, String forbidden) {
		smsSign = sign;
		smsEachLength = eachLength;
		smsForbidden = forbidden;
	}

	/** The messages bought: the quantity of the store's service of the mass-texting product (its paid orders summed). */
	private long smsBought() {
		StoreHandlers store = StoreHandlers.of(server);
		JsonObject product = new JsonObject();
		product.addProperty("productType", SMS_PRODUCT);
		JsonElement item = store == null ? null : store.fetchServiceInfo(product).get("data");
		return item == null || item.isJsonNull() ? 0 : item.getAsJsonObject().get("quantity").getAsLong();
	}

	synchronized JsonObject smsAccount() {
		long bought = smsBought();
		JsonObject r = result(0);
		// 1 bought, 2 not bought
		r.addProperty("status", bought > 0 ? 1 : 2);
		r.addProperty("remaining", bought - smsUsed);
		r.addProperty("startTime", smsStart);
		r.addProperty("endTime", smsEnd);
		r.addProperty("sign", smsSign);
		r.addProperty("eachLength", smsEachLength);
		r.addProperty("forbiddenWords", smsForbidden);
		return r;
	}

	/** Takes "count" messages from a bought balance and records the send; refused when unpaid or short. */
	synchronized JsonObject smsSend(long pid, JsonObject req) {
		long count = req.has("count") ? req.get("count").getAsLong() : 0;
		long remaining = smsBought() - smsUsed;
		if (count <= 0 || count > remaining) {
			return result(ErrorCodes.ITEM_NOT_FOUND);
		}
		smsUsed += count;
		JsonObject record = new JsonObject();
		record.addProperty("recordId", smsRecords.isEmpty() ? 1 : smsRecords.get(0).get("recordId").getAsLong() + 1);
		record.addProperty("senderId", pid);
		record.addProperty("sendTime", System.currentTimeMillis());
		record.addProperty("content", req.has("content") ? req.get("content").getAsString() : "");
		smsRecords.add(0, record);
		JsonObject r = result(0);
		r.addProperty("remaining", remaining - count);
		return r;
	}

	/** The sends older than "beforeId" (0: from the newest), at most "count", newest first. */
	synchronized JsonObject smsRecords(JsonObject req) {
		long beforeId = req.has("beforeId") ? req.get("beforeId").getAsLong() : 0;
		int count = req.has("count") ? req.get("count").getAsInt() : 20;
		JsonArray out = new JsonArray();
		for (JsonObject record : smsRecords) {
			if ((beforeId == 0 || record.get("recordId").getAsLong() < beforeId) && out.size() < count) {
				out.add(record);
			}
		}
		JsonObject r = result(0);
		r.add("records", out);
		return r;
	}
}
