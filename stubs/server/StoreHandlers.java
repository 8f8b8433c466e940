package server;

import com.garsadex.pocket.common.error.ErrorCodes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend's store service (store.action?method=...): the products on sale,
 * coupons, orders and the services they bring, each function's on/off switch and the module states
 * (such as the professional edition, "kdzlPro") and who holds each module's management privilege (PrivilegeType's
 * modules: the store manager, module 9, seeded; the company's admin names holders through addAcl), kept in memory
 * and seeded from store_seed.json.
 * There is no payment service: every order is created unpaid and stays so; only a test's own
 * call to {@link #markPaid} pays one. Answers are {"success":true|false,"code":..,"msg":..,"data":..}.
 */
public class StoreHandlers {

	static final int ERR_NOT_FOUND = 404;
	static final int ERR_BAD_REQUEST = 400;

	private static final Map<MoaServer, StoreHandlers> instances = new WeakHashMap<MoaServer, StoreHandlers>();

	/** An order; paid only through markPaid. */
	static class Order {
		String tradeId;
		JsonObject product;
		long price;
		/** as the order screen sends it: the copies, or the texts of mass texting */
		int num;
		JsonArray pids;
		String couponId;
		boolean paid;
		long payTime;
		/** The invoice asked for (its detail), sent by express as expressId at expressTime. */
		JsonObject invoice;
		String expressId;
		long expressTime;
	}

	private final Map<String, JsonObject> products = new LinkedHashMap<String, JsonObject>();
	private final List<JsonObject> coupons = new ArrayList<JsonObject>();
	private final JsonArray webAppIcons;
	private final JsonElement expressName;
	/** the members holding a module's privilege, by module id */
	private final JsonObject privileges;
	private JsonArray blessTemplates;
	private JsonObject startImage;
	private final List<Order> orders = new ArrayList<Order>();
	private final Map<String, Integer> functionStatus = new LinkedHashMap<String, Integer>();
	private final Map<Integer, JsonArray> exportStaffs = new LinkedHashMap<Integer, JsonArray>();
	private boolean newOrderFlag;
	private long nextTrade = 20001;

	StoreHandlers(JsonObject seed) {
		for (JsonElement p : seed.getAsJsonArray("products")) {
			JsonObject o = p.getAsJsonObject();
			products.put(o.get("productId").getAsString(), o);
		}
		for (JsonElement c : seed.getAsJsonArray("coupons")) {
			coupons.add(c.getAsJsonObject());
		}
		webAppIcons = seed.getAsJsonArray("webAppIcons");
		expressName = seed.get("expressName");
		privileges = seed.getAsJsonObject("privileges");
		blessTemplates = seed.getAsJsonArray("blessTemplates");
	}

	/** The store of a running server, for a test's own calls. */
	public static synchronized StoreHandlers of(MoaServer server) {
		return instances.get(server);
	}

	static void register(MoaServer server) {
		final StoreHandlers s;
		try {
			s = new StoreHandlers(ServerState.loadSeedJson("store_seed.json"));
		} catch (IOException e) {
			throw new IllegalStateException("store_seed.json", e);
		}
		synchronized (StoreHandlers.class) {
			instances.put(server, s);
		}
		HttpJsonServer http = server.getHttp();
		http.register("getProducts", (p, body) -> s.getProducts());
		http.register("fetchProduct", (p, body) -> s.fetchProduct(json(body)));
		http.register("fetchServiceInfo", (p, body) -> s.fetchServiceInfo(json(body)));
		http.register("fetchProductConfigs", (p, body) -> s.fetchProductConfigs(json(body)));
		http.register("getProductsInUse", (p, body) -> s.getProductsInUse(json(body)));
		http.register("queryConfigure", (p, body) -> s.queryConfigure(json(body)));
		http.register("updateProfessionStatus", (p, body) -> s.updateProfessionStatus(json(body)));
		http.register("setFunctionStatus", (p, body) -> s.setFunctionStatus(json(body)));
		http.register("getCoupons", (p, body) -> s.getCoupons(json(body)));
		http.register("createOrder", (p, body) -> s.createOrder(json(body)));
		http.register("getOrders", (p, body) -> s.getOrders());
		http.register("queryOrderDetail", (p, body) -> s.queryOrderDetail(json(body)));
		http.register("queryExpressInfo", (p, body) -> s.queryExpressInfo(json(body)));
		http.register("applyInvoice", (p, body) -> s.applyInvoice(json(body)));
		http.register("hasNewOrder", (p, body) -> s.hasNewOrder());
		http.register("setNewOrderFlag", (p, body) -> s.setNewOrderFlag(json(body)));
		http.register("fetchExportStaffs", (p, body) -> s.fetchExportStaffs(json(body)));
		http.register("saveExportStaffs", (p, body) -> s.saveExportStaffs(json(body)));
		http.register("fetchBlessTemplates", (p, body) -> s.fetchBlessTemplates());
		http.register("saveBlessTemplates", (p, body) -> s.saveBlessTemplates(json(body)));
		http.register("uploadStartImage", (p, body) -> s.uploadStartImage(json(body)));
		http.register("queryAcl", (p, body) -> s.queryAcl(json(body)));
		http.register("addAcl", (p, body) -> s.addAcl(server.getState().ticket(p.get("t")), server.getState(), json(body)));
		http.register("getWebAppIcons", (p, body) -> s.ok(s.webAppIcons.deepCopy()));
	}

	// ---------------------------------------------------------------- a test's own calls

	/** Pays the order tradeId (there is no payment service); false if there is no such order. */
	public synchronized boolean markPaid(String tradeId) {
		Order o = order(tradeId);
		if (o == null) {
			return false;
		}
		o.paid = true;
		o.payTime = System.currentTimeMillis();
		newOrderFlag = true;
		return true;
	}

	synchronized List<String> tradeIds() {
		List<String> ids = new ArrayList<String>();
		for (Order o : orders) {
			ids.add(o.tradeId);
		}
		return ids;
	}

	// ---------------------------------------------------------------- methods

	synchronized JsonObject getProducts() {
		JsonArray list = new JsonArray();
		for (JsonObject p : products.values()) {
			list.add(p.deepCopy());
		}
		return ok(list);
	}

	synchronized JsonObject fetchProduct(JsonObject body) {
		JsonObject p = products.get(str(body, "productId"));
		return p == null ? fail(ERR_NOT_FOUND, "no such product") : ok(p.deepCopy());
	}

	/** The service a product brings: from its paid orders; none (null data) when nothing is paid. */
	synchronized JsonObject fetchServiceInfo(JsonObject body) {
		String productId = str(body, "productId");
		String type = str(body, "productType");
		for (JsonObject p : products.values()) {
			String id = p.get("productId").getAsString();
			if (id.equals(productId) || (type != null && type.equals(p.get("typeCode").getAsString()))) {
				JsonObject item = serviceItem(id);
				return ok(item == null ? JsonNull.INSTANCE : item);
			}
		}
		return fail(ERR_NOT_FOUND, "no such product");
	}

	synchronized JsonObject fetchProductConfigs(JsonObject body) {
		JsonArray list = new JsonArray();
		String name = str(body, "functionName");
		Integer status = name == null ? null : functionStatus.get(name);
		if (status != null) {
			JsonObject c = new JsonObject();
			c.addProperty("name", name);
			c.addProperty("value", status);
			list.add(c);
		}
		return ok(list);
	}

	/** Paid services, paged by item id (lastId exclusive, count at most). */
	synchronized JsonObject getProductsInUse(JsonObject body) {
		String lastId = str(body, "lastId");
		int count = body.has("count") ? body.get("count").getAsInt() : 15;
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (String id : products.keySet()) {
			JsonObject item = serviceItem(id);
			if (item != null) {
				items.add(item);
			}
		}
		int start = 0;
		if (lastId != null && lastId.length() > 0) {
			for (int i = 0; i < items.size(); i++) {
				if (lastId.equals(items.get(i).get("itemId").getAsString())) {
					start = i + 1;
				}
			}
		}
		JsonArray page = new JsonArray();
		for (int i = start; i < items.size() && page.size() < count; i++) {
			page.add(items.get(i));
		}
		JsonObject data = new JsonObject();
		data.add("items", page);
		return ok(data);
	}

	/**
	 * A module is on only while a paid order of the product of that code exists; then it carries
	 * the service's end time and the order's data.
	 */
	synchronized JsonObject queryConfigure(JsonObject body) {
		String module = str(body, "module");
		if (module == null) {
			return fail(ERR_BAD_REQUEST, "no module");
		}
		boolean enabled = false;
		JsonObject item = new JsonObject();
		for (Order o : orders) {
			if (o.paid && module.equals(o.product.get("typeCode").getAsString())) {
				enabled = true;
				// the service's end time, and the data of its latest paid order
				item.add("time", serviceItem(o.product.get("productId").getAsString()).get("endTime"));
				item.addProperty("data", orderJson(o).toString());
			}
		}
		item.addProperty("module", module);
		item.addProperty("enabled", enabled);
		return ok(item);
	}

	/** Switches a bought service on or off; refused for a product with no paid order. */
	synchronized JsonObject updateProfessionStatus(JsonObject body) {
		String productId = str(body, "productId");
		if (serviceItem(productId) == null) {
			return fail(ERR_NOT_FOUND, "not bought");
		}
		functionStatus.put(products.get(productId).get("typeCode").getAsString(), body.has("status") ? body.get("status").getAsInt() : 0);
		return ok(new JsonPrimitive(true));
	}

	/** The status a function's switch was set to; 0 (off) when never set. */
	synchronized int functionStatus(String name) {
		Integer status = functionStatus.get(name);
		return status == null ? 0 : status;
	}

	synchronized JsonObject setFunctionStatus(JsonObject body) {
		String name = str(body, "functionName");
		if (name == null || !body.has("status")) {
			return fail(ERR_BAD_REQUEST, "no function");
		}
		functionStatus.put(name, body.get("status").getAsInt());
		return ok(new JsonPrimitive(true));
	}

	/** Coupons newest first; used ones are left out, and invalid ones unless includeInvalid. */
	synchronized JsonObject getCoupons(JsonObject body) {
		boolean includeInvalid = body.has("includeInvalid") && body.get("includeInvalid").getAsBoolean();
		long before = body.has("gainedTime") ? body.get("gainedTime").getAsLong() : 0;
		int pageSize = body.has("pageSize") && body.get("pageSize").getAsInt() > 0 ? body.get("pageSize").getAsInt() : Integer.MAX_VALUE;
		long now = System.currentTimeMillis();
		List<JsonObject> sorted = new ArrayList<JsonObject>(coupons);
		Collections.reverse(sorted);
		JsonArray list = new JsonArray();
		for (JsonObject c : sorted) {
			boolean used = c.has("used") && c.get("used").getAsBoolean();
			boolean valid = !used && c.get("endTime").getAsLong() > now;
			if ((valid || includeInvalid) && (before <= 0 || c.get("gainedTime").getAsLong() < before) && list.size() < pageSize) {
				list.add(c.deepCopy());
			}
		}
		return ok(list);
	}

	/** Creates an unpaid order of the first item; the price (price × num: mass texting is priced by the text) is computed here, the coupon used up. */
	synchronized JsonObject createOrder(JsonObject body) {
		JsonArray items = body.getAsJsonArray("items");
		if (items == null || items.size() == 0) {
			return fail(ERR_BAD_REQUEST, "no items");
		}
		JsonObject item = items.get(0).getAsJsonObject();
		JsonObject product = products.get(str(item, "productId"));
		int num = item.has("num") ? item.get("num").getAsInt() : 0;
		if (product == null || num <= 0) {
			return fail(ERR_BAD_REQUEST, "bad item");
		}
		long price = product.get("price").getAsLong() * num;
		JsonArray pids = item.has("pids") ? item.getAsJsonArray("pids") : new JsonArray();
		if (pids.size() > 0) {
			// a service for named staff is paid for each of them
			price *= pids.size();
		}
		String couponId = str(body, "couponId");
		if (couponId != null) {
			JsonObject c = coupon(couponId);
			if (c == null || (c.has("used") && c.get("used").getAsBoolean())) {
				return fail(ERR_BAD_REQUEST, "bad coupon");
			}
			price = c.get("type").getAsInt() == 1 ? price * c.get("num").getAsInt() / 100 : Math.max(0, price - c.get("num").getAsLong());
			c.addProperty("used", true);
		}
		Order o = new Order();
		o.tradeId = String.valueOf(nextTrade++);
		o.product = product;
		o.num = num;
		o.price = price;
		o.pids = pids;
		o.couponId = couponId;
		orders.add(o);
		return ok(new JsonPrimitive(o.tradeId));
	}

	synchronized JsonObject getOrders() {
		JsonArray list = new JsonArray();
		for (int i = orders.size() - 1; i >= 0; i--) {
			list.add(orderJson(orders.get(i)));
		}
		return ok(list);
	}

	synchronized JsonObject queryOrderDetail(JsonObject body) {
		Order o = order(str(body, "tradeId"));
		if (o == null) {
			return fail(ERR_NOT_FOUND, "no such order");
		}
		JsonObject d = new JsonObject();
		d.add("order", orderJson(o));
		d.add("product", o.product.deepCopy());
		if (o.invoice != null) {
			d.add("invoice", new JsonObject());
			d.addProperty("expressId", o.expressId);
			d.addProperty("expressTime", o.expressTime);
			d.addProperty("receiver", str(o.invoice, "receiver"));
			d.addProperty("receiverPhone", str(o.invoice, "phone"));
		}
		return ok(d);
	}

	/** An invoice only for a paid order, once; it is sent at once, by express, to the receiver given. */
	synchronized JsonObject applyInvoice(JsonObject body) {
		Order o = order(str(body, "tradeId"));
		if (o == null || !o.paid) {
			return fail(ERR_NOT_FOUND, "no paid order");
		}
		if (o.invoice != null) {
			return fail(ERR_BAD_REQUEST, "invoice already asked for");
		}
		o.invoice = body.has("detail") && body.get("detail").isJsonObject() ? body.getAsJsonObject("detail") : new JsonObject();
		o.expressId = "EX" + o.tradeId;
		o.expressTime = System.currentTimeMillis();
		JsonObject inv = new JsonObject();
		inv.addProperty("invoiceId", "inv" + o.tradeId);
		inv.addProperty("tradeId", o.tradeId);
		return ok(inv);
	}

	/** The members holding the privilege of module aclType (AclResponse); refused for a module not kept here. */
	synchronized JsonObject queryAcl(JsonObject body) {
		String type = str(body, "aclType");
		if (type == null || !privileges.has(type)) {
			return fail(ERR_NOT_FOUND, "no such privilege");
		}
		JsonObject item = new JsonObject();
		item.addProperty("aclType", Integer.parseInt(type));
		item.add("memberIds", privileges.get(type).deepCopy());
		JsonArray items = new JsonArray();
		items.add(item);
		JsonObject data = new JsonObject();
		data.add("items", items);
		return ok(data);
	}

	/** The company's admin (ticket t) gives the members memberIds the privilege of module aclType; answers as queryAcl. */
	synchronized JsonObject addAcl(ServerState.Ticket t, ServerState state, JsonObject body) throws ServerError {
		ServerState.User u = t == null ? null : state.user(t.pid);
		if (u == null || !u.admin) {
			throw new ServerError(ErrorCodes.NO_PERMISSION);
		}
		for (JsonElement id : body.getAsJsonArray("memberIds")) {
			grant(str(body, "aclType"), id.getAsLong());
		}
		return queryAcl(body);
	}

	/** Member pid holds the privilege of module aclType. */
	synchronized boolean holds(String aclType, long pid) {
		return privileges.has(aclType) && privileges.getAsJsonArray(aclType).contains(new JsonPrimitive(pid));
	}

	/** Member pid now holds the privilege of module aclType (an approved application for it). */
	synchronized void grant(String aclType, long pid) {
		JsonArray members = privileges.has(aclType) ? privileges.getAsJsonArray(aclType) : new JsonArray();
		if (!members.contains(new JsonPrimitive(pid))) {
			members.add(pid);
		}
		privileges.add(aclType, members);
	}

	/** The express that carries an invoice: waiting to be picked up (state -1), no traces yet. */
	synchronized JsonObject queryExpressInfo(JsonObject body) {
		String expressId = str(body, "expressId");
		for (Order o : orders) {
			if (o.expressId != null && o.expressId.equals(expressId)) {
				JsonObject info = new JsonObject();
				info.add("expressName", expressName);
				info.addProperty("state", -1);
				info.add("traces", new JsonArray());
				return ok(info);
			}
		}
		return fail(ERR_NOT_FOUND, "no express");
	}

	synchronized JsonObject hasNewOrder() {
		return ok(new JsonPrimitive(newOrderFlag));
	}

	synchronized JsonObject setNewOrderFlag(JsonObject body) {
		newOrderFlag = body.has("flag") && body.get("flag").getAsBoolean();
		return ok(new JsonPrimitive(true));
	}

	synchronized JsonObject fetchExportStaffs(JsonObject body) {
		JsonArray staffs = exportStaffs.get(body.has("exportType") ? body.get("exportType").getAsInt() : 0);
		return ok(staffs == null ? new JsonArray() : staffs.deepCopy());
	}

	synchronized JsonObject saveExportStaffs(JsonObject body) {
		JsonArray ids = body.getAsJsonArray("staffIds");
		exportStaffs.put(body.has("exportType") ? body.get("exportType").getAsInt() : 0, ids == null ? new JsonArray() : ids);
		return ok(new JsonPrimitive(true));
	}

	synchronized JsonObject fetchBlessTemplates() {
		return ok(blessTemplates.deepCopy());
	}

	synchronized JsonObject saveBlessTemplates(JsonObject body) {
		JsonArray t = body.getAsJsonArray("templates");
		if (t == null) {
			return fail(ERR_BAD_REQUEST, "no templates");
		}
		blessTemplates = t;
		return ok(new JsonPrimitive(true));
	}

	/** The company's start image (version and image attachments) as last uploaded, or null. */
	synchronized JsonObject uploadStartImage(JsonObject body) {
		JsonArray images = body.getAsJsonArray("attachments");
		if (images == null || images.size() == 0) {
			return fail(ERR_BAD_REQUEST, "no image");
		}
		startImage = body;
		return ok(JsonNull.INSTANCE);
	}

	// ---------------------------------------------------------------- helpers

	/** The service item of a product: its paid orders summed (and its end), or null when none is paid. */
	private JsonObject serviceItem(String productId) {
		JsonObject product = products.get(productId);
		if (product == null) {
			return null;
		}
		int quantity = 0;
		long price = 0;
		long endTime = 0;
		int unit = unitCount(product);
		JsonArray persons = new JsonArray();
		for (Order o : orders) {
			if (o.paid && o.product == product) {
				quantity += o.num;
				price += o.price;
				// each paid order extends the service from its end (or from the payment, when it had ended)
				endTime = Math.max(endTime, o.payTime) + Math.max(1, o.num / unit) * periodMillis(product);
				for (JsonElement pid : o.pids) {
					JsonObject p = new JsonObject();
					p.addProperty("serverId", pid.getAsLong());
					p.addProperty("sortKey", persons.size());
					p.addProperty("time", o.payTime + o.num * periodMillis(product));
					persons.add(p);
				}
			}
		}
		if (quantity == 0) {
			return null;
		}
		JsonObject item = new JsonObject();
		item.addProperty("itemId", "s" + productId);
		item.add("product", product.deepCopy());
		item.addProperty("quantity", quantity);
		item.addProperty("price", price);
		item.addProperty("endTime", endTime);
		item.add("persons", persons);
		Integer status = functionStatus.get(product.get("typeCode").getAsString());
		if (status != null) {
			item.addProperty("value", status);
		}
		return item;
	}

	/** How many units one copy of a product holds (100 texts of mass texting), 1 when it names none. */
	private static int unitCount(JsonObject product) {
		return product.has("unitCount") ? Math.max(1, product.get("unitCount").getAsInt()) : 1;
	}

	/** One period of a product: a month when its extras say periodTimeType 2, else a year. */
	private static long periodMillis(JsonObject product) {
		JsonObject extras = product.getAsJsonObject("extras");
		boolean month = extras != null && "2".equals(str(extras, "periodTimeType"));
		return (month ? 30L : 365L) * 24 * 3600 * 1000;
	}

	private Order order(String tradeId) {
		for (Order o : orders) {
			if (o.tradeId.equals(tradeId)) {
				return o;
			}
		}
		return null;
	}

	private JsonObject coupon(String couponId) {
		for (JsonObject c : coupons) {
			if (couponId.equals(str(c, "couponId"))) {
				return c;
			}
		}
		return null;
	}

	private JsonObject orderJson(Order o) {
		JsonObject j = new JsonObject();
		j.addProperty("tradeId", o.tradeId);
		j.addProperty("orderId", o.tradeId);
		j.addProperty("productId", o.product.get("productId").getAsString());
		j.add("product", o.product.deepCopy());
		// the list price of one unit, and the unit of time it is sold by (1 year, 2 month)
		j.addProperty("originalPrice", o.product.get("price").getAsLong());
		JsonObject extras = o.product.getAsJsonObject("extras");
		j.addProperty("timeUnit", extras == null || str(extras, "periodTimeType") == null ? 0 : Integer.parseInt(str(extras, "periodTimeType")));
		j.addProperty("price", o.price);
		if (o.couponId != null) {
			j.add("coupon", coupon(o.couponId).deepCopy());
		}
		// the copies bought (the app shows them times the product's unitCount)
		j.addProperty("num", o.num / unitCount(o.product));
		j.addProperty("payTime", o.payTime);
		j.addProperty("expressId", o.expressId);
		return j;
	}

	static JsonObject json(String body) {
		if (body == null || body.trim().length() == 0) {
			return new JsonObject();
		}
		JsonElement e = new JsonParser().parse(body);
		return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	JsonObject ok(JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("success", true);
		o.add("data", data);
		return o;
	}

	static JsonObject fail(int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("success", false);
		o.addProperty("code", code);
		o.addProperty("msg", msg);
		return o;
	}
}
