package server;

import static server.TaskHandlers.getLong;
import static server.TaskHandlers.result;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend server: attachments of business objects (module 39, JSON bodies as
 * AttachmentService sends them): register uploaded attachments (each gets an attachId), count,
 * delete, list a page (newest first, after a cursor attachId) and rename them. Kept in memory per
 * (module, ownerId); attachIds are unique over all owners.
 */
public class AttachmentHandlers {

	static final int MODULE = 39;
	static final int UPLOAD = (MODULE << 16) | 1;
	static final int COUNT = (MODULE << 16) | 2;
	static final int DELETE = (MODULE << 16) | 3;
	static final int LIST = (MODULE << 16) | 4;
	static final int RENAME = (MODULE << 16) | 5;

	static final int OK = 0;
	static final int BAD_REQUEST = 3;
	/** ErrorCodes.FILE_DELETED: the attachment is no longer there */
	static final int FILE_DELETED = -150;
	/** ErrorCodes.NAME_REPEATED: another attachment of the same owner has that name */
	static final int NAME_REPEATED = -128;

	private final Map<String, List<JsonObject>> owners = new LinkedHashMap<String, List<JsonObject>>();
	private long nextId = 1;

	static void register(MoaServer server) {
		final AttachmentHandlers h = new AttachmentHandlers();
		for (final int action : new int[] { UPLOAD, COUNT, DELETE, LIST, RENAME }) {
			TaskHandlers.onJson(server, action, h, new TaskHandlers.Action() {
				public JsonObject run(long pid, JsonObject req) {
					return h.run(action, req);
				}
			});
		}
	}

	JsonObject run(int action, JsonObject req) {
		if (action == RENAME) {
			return rename(getLong(req, "attachId"), req.has("attachName") ? req.get("attachName").getAsString() : "");
		}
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
		if (action == LIST) {
			return page(list, getLong(req, "sid"), (int) getLong(req, "count"));
		}
		long id = getLong(req, "attachId");
		for (Iterator<JsonObject> it = list.iterator(); it.hasNext();) {
			if (getLong(it.next(), "attachId") == id) {
				it.remove();
				return result(OK);
			}
		}
		return result(FILE_DELETED);
	}

	/** Newest first (larger attachId first), those below sid when sid > 0, at most count. */
	static JsonObject page(List<JsonObject> list, long sid, int count) {
		JsonArray out = new JsonArray();
		for (int i = list.size() - 1; i >= 0 && out.size() < count; i--) {
			// ids grow with each upload, so the list is already in ascending order
			JsonObject a = list.get(i);
			if (sid <= 0 || getLong(a, "attachId") < sid) {
				out.add(a);
			}
		}
		JsonObject o = result(OK);
		o.add("attachments", out);
		return o;
	}

	/** The renamed attachment is answered as the only element of attachments. */
	JsonObject rename(long id, String name) {
		name = name.trim();
		if (name.isEmpty()) {
			return result(BAD_REQUEST);
		}
		for (List<JsonObject> list : owners.values()) {
			for (JsonObject a : list) {
				if (getLong(a, "attachId") != id) {
					continue;
				}
				for (JsonObject other : list) {
					if (other != a && other.has("attachName") && name.equals(other.get("attachName").getAsString())) {
						return result(NAME_REPEATED);
					}
				}
				a.addProperty("attachName", name);
				JsonArray out = new JsonArray();
				out.add(a);
				JsonObject o = result(OK);
				o.add("attachments", out);
				return o;
			}
		}
		return result(FILE_DELETED);
	}
}
