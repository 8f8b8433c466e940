package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend's who-may-view lists (srv.action?method=loadPermissions / savePermissions, as
 * LegWorkRequests sends them): for each company and type of data (a LegWorkPermission.PermissionType name) the
 * entries, one a member, as the app sends them ({"contactId","memberIds","groupIds","permissionValues"}), kept in
 * memory. Only the company's admin or the holder of the module's management privilege (cloud disk 8, else
 * customers 4, as the app's permission screens require) may change them. Answers as WorkflowHandlers does.
 */
class PermissionHandlers {

	/** by company and type name ("did/type"), then by member */
	private final Map<String, Map<Long, JsonObject>> lists = new LinkedHashMap<String, Map<Long, JsonObject>>();

	private static final Map<MoaServer, PermissionHandlers> running = new WeakHashMap<MoaServer, PermissionHandlers>();

	/** The lists of a running server, for the workflow part whose approvals grant a right. */
	static synchronized PermissionHandlers of(MoaServer server) {
		return running.get(server);
	}

	static void register(final MoaServer server) {
		final PermissionHandlers h = new PermissionHandlers();
		synchronized (PermissionHandlers.class) {
			running.put(server, h);
		}
		final WorkflowHandlers auth = new WorkflowHandlers(server.getState());
		server.getHttp().register("loadPermissions", (p, body) -> {
			auth.user(p);
			return h.load(did(server, p), StoreHandlers.json(body));
		});
		server.getHttp().register("savePermissions", (p, body) -> {
			ServerState.User u = auth.user(p);
			JsonObject b = StoreHandlers.json(body);
			return manages(server, u, "PERMISSION_CLOUD_DISK".equals(b.get("type").getAsString()) ? 8 : 4)
					? h.save(did(server, p), b) : WorkflowHandlers.fail("没有操作权限");
		});
	}

	/** Whether the user is the company's admin or holds the management privilege of the acl type (customers 4, cloud disk 8). */
	static boolean manages(MoaServer server, ServerState.User u, int aclType) {
		JsonObject acl = StoreHandlers.of(server).queryAcl(StoreHandlers.json("{\"aclType\":" + aclType + "}"));
		return u.admin || acl.has("data") && acl.getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject()
				.getAsJsonArray("memberIds").contains(new JsonPrimitive(u.pid));
	}

	/** The company of the signed-in user's ticket. */
	private static long did(MoaServer server, Map<String, String> p) {
		return server.getState().ticket(p.get("t")).did;
	}

	private Map<Long, JsonObject> list(long did, JsonObject body) {
		String type = did + "/" + body.get("type").getAsString();
		if (!lists.containsKey(type)) {
			lists.put(type, new LinkedHashMap<Long, JsonObject>());
		}
		return lists.get(type);
	}

	/** The entries of a type: all, or the member contactId's only when the body names one. */
	synchronized JsonObject load(long did, JsonObject body) {
		JsonArray out = new JsonArray();
		for (JsonObject e : list(did, body).values()) {
			if (!body.has("contactId") || body.get("contactId").getAsLong() == e.get("contactId").getAsLong()) {
				out.add(e.deepCopy());
			}
		}
		return WorkflowHandlers.ok(out);
	}

	/** Member pid of company did may view all of a type (an approved application), as the manager may narrow it. */
	synchronized void grant(long did, String type, long pid) {
		save(did, StoreHandlers.json("{\"type\":\"" + type + "\",\"operation\":\"TYPE_ADD\",\"permissions\":[{\"contactId\":" + pid
				+ ",\"memberIds\":[],\"groupIds\":[],\"permissionValues\":[1]}]}"));
	}

	/** Adds or replaces these members' entries, or (operation TYPE_DEL) takes them off. */
	synchronized JsonObject save(long did, JsonObject body) {
		Map<Long, JsonObject> list = list(did, body);
		for (JsonElement e : body.getAsJsonArray("permissions")) {
			long id = e.getAsJsonObject().get("contactId").getAsLong();
			if ("TYPE_DEL".equals(body.get("operation").getAsString())) {
				list.remove(id);
			} else {
				list.put(id, e.getAsJsonObject());
			}
		}
		return WorkflowHandlers.ok(new JsonArray());
	}
}
