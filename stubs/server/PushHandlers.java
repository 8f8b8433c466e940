package server;

import com.garsadex.pocket.common.codes.ActionCodes;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the backend server: the push actions of module 20 (JSON bodies, answered with a
 * CommonResult JSON, result 1 = done). It keeps, per user, the push channel token the client
 * registered, its bind switches, its receive-time window and the chats it muted; clearing (unbind,
 * logout) drops them, but for the chats muted, which are the user's and not this device's.
 */
public class PushHandlers {

	private final Map<Long, JsonObject> params = new HashMap<Long, JsonObject>();

	static void register(MoaServer server) {
		final PushHandlers h = new PushHandlers();
		server.register(ActionCodes.PUSH_REGISTER, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.registerToken(s, body);
			}
		});
		server.register(ActionCodes.PUSH_BIND, true, h.switchHandler("bindPush"));
		server.register(ActionCodes.PUSH_BIND_DEVICE, true, h.switchHandler("bindDevice"));
		server.register(ActionCodes.PUSH_BIND_ACCOUNT, true, h.switchHandler("bindAccount"));
		server.register(ActionCodes.PUSH_REGISTER_AND_BIND, true, h.switchHandler("registerAndBind"));
		server.register(ActionCodes.PUSH_SET_RECEIVE_TIME, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.setReceiveTime(s, body);
			}
		});
		server.register(ActionCodes.PUSH_GET_PARAMS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.get(s);
			}
		});
		server.register(ActionCodes.PUSH_SET_SESSION, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.setSessionPush(s, body);
			}
		});
		server.register(ActionCodes.PUSH_CLEAR_PARAMS, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				return h.clear(s);
			}
		});
	}

	private static JsonObject parse(byte[] body) {
		JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static byte[] result(int result) {
		JsonObject r = new JsonObject();
		r.addProperty("result", result);
		return r.toString().getBytes(StandardCharsets.UTF_8);
	}

	private synchronized JsonObject of(long pid) {
		JsonObject p = params.get(pid);
		if (p == null) {
			p = new JsonObject();
			params.put(pid, p);
		}
		return p;
	}

	synchronized byte[] registerToken(Session s, byte[] body) {
		JsonObject req = parse(body);
		boolean hasToken = req.has("regId") || req.has("huaweiToken")
				|| (req.has("account") && req.getAsJsonObject("account").has("userId"));
		if (!req.has("pushType") || !hasToken) {
			return result(0);
		}
		JsonObject p = of(s.pid);
		p.add("register", req);
		return result(1);
	}

	private Handler switchHandler(final String name) {
		return new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				JsonObject req = parse(body);
				if (!req.has("bind")) {
					return result(0);
				}
				synchronized (PushHandlers.this) {
					of(s.pid).addProperty(name, req.get("bind").getAsBoolean());
				}
				return result(1);
			}
		};
	}

	synchronized byte[] setReceiveTime(Session s, byte[] body) {
		JsonObject req = parse(body);
		if (!req.has("startTime") || !req.has("endTime")) {
			return result(0);
		}
		JsonObject p = of(s.pid);
		p.addProperty("startTime", req.get("startTime").getAsLong());
		p.addProperty("endTime", req.get("endTime").getAsLong());
		return result(1);
	}

	/**
	 * One chat's push switch: {"pid": other user} or {"gid": group}, with "enable" (and the
	 * client's "time" of the change for groups).
	 */
	synchronized byte[] setSessionPush(Session s, byte[] body) {
		JsonObject req = parse(body);
		boolean hasTarget = (req.has("pid") && req.get("pid").getAsLong() > 0)
				|| (req.has("gid") && req.get("gid").getAsLong() > 0);
		if (!hasTarget || !req.has("enable")) {
			return result(0);
		}
		JsonObject p = of(s.pid);
		JsonObject sessions = p.has("sessions") ? p.getAsJsonObject("sessions") : new JsonObject();
		String key = req.has("gid") ? "g" + req.get("gid").getAsLong() : "p" + req.get("pid").getAsLong();
		sessions.addProperty(key, req.get("enable").getAsBoolean());
		p.add("sessions", sessions);
		return result(1);
	}

	synchronized byte[] get(Session s) {
		JsonObject p = params.get(s.pid);
		return (p == null ? "{}" : p.toString()).getBytes(StandardCharsets.UTF_8);
	}

	synchronized byte[] clear(Session s) {
		JsonObject p = params.remove(s.pid);
		if (p != null && p.has("sessions")) {
			of(s.pid).add("sessions", p.get("sessions"));
		}
		return result(1);
	}
}
