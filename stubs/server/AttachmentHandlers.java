package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: attachments of business objects (module 39, JSON bodies as
 * AttachmentService sends them): register uploaded attachments (each gets an attachId), count and
 * delete them. Kept in memory per (module, ownerId).
 */
public class AttachmentHandlers {

	static final int MODULE = 39;
	static final int UPLOAD = (MODULE << 16) | 1;
	static final int COUNT = (MODULE << 16) | 2;
	static final int DELETE = (MODULE << 16) | 3;

	static final int OK = 0;
	static final int NOT_FOUND = 1;
	static final int BAD_REQUEST = 3;

	private final Map<String, List<JsonObject>> owners = new LinkedHashMap<String, List<JsonObject>>();
	private long nextId = 1;

	static void register(MoaServer server) {
		final AttachmentHandlers h = new AttachmentHandlers();
		for (final int action : new int[] { UPLOAD, COUNT, DELETE }) {
			server.register(action, true, new Handler() {
				public byte[] handle(Session s, byte[] body) {
					JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
					JsonObject rsp;
					synchronized (h) {
						rsp = h.run(action, req);
					}
					return new Gson().toJson(rsp).getBytes(StandardCharsets.UTF_8);
				}
			});
		}
	}

	JsonObject run(int action, JsonObject req) {
		String key = getLong(req, "module") + "/" + getLong(req, "ownerId");
		List<JsonObject> list = owners.get(key);
		if (list == null) {
			list = new ArrayList<JsonObject>();
			owners.put(key, list);
		}
		if (action == UPLOAD) {
			JsonElement in = req.get("attachments");
			if (in == null || !in.isJsonArray()) {
				return result(BAD_REQUEST);
			}
			JsonArray out = new JsonArray();
			for (JsonElement e : in.getAsJsonArray()) {
				JsonObject a = e.getAsJsonObject().deepCopy();
				a.addProperty("attachId", nextId++);
				list.add(a);
				out.add(a);
			}
			JsonObject o = result(OK);
			o.add("attachments", out);
			return o;
		}
		if (action == COUNT) {
			JsonObject o = result(OK);
			o.addProperty("count", list.size());
			return o;
		}
		long id = getLong(req, "attachId");
		for (Iterator<JsonObject> it = list.iterator(); it.hasNext();) {
			if (getLong(it.next(), "attachId") == id) {
				it.remove();
				return result(OK);
			}
		}
		return result(NOT_FOUND);
	}

	static long getLong(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsLong() : 0;
	}

	static JsonObject result(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("result", code);
		return o;
	}
}
