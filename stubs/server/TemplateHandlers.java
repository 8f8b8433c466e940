package server;

import static server.TaskHandlers.result;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the backend server: custom form templates (module 38, JSON bodies as
 * ComTemplateService sends them): get, create, modify, delete by serverId, list by module and type. Templates are kept in
 * memory as the client's JSON, each with the serverId the server gave it.
 */
public class TemplateHandlers {

	static final int MODULE = 38;
	static final int GET = (MODULE << 16) | 1;
	static final int CREATE = (MODULE << 16) | 2;
	static final int MODIFY = (MODULE << 16) | 3;
	static final int DELETE = (MODULE << 16) | 4;
	static final int LIST = (MODULE << 16) | 5;

	static final int OK = 0;
	static final int NOT_FOUND = 1;
	static final int BAD_REQUEST = 3;

	private final Map<Long, JsonObject> templates = new LinkedHashMap<Long, JsonObject>();
	private long nextId = 1;

	static void register(MoaServer server) {
		final TemplateHandlers h = new TemplateHandlers();
		for (final int action : new int[] { GET, CREATE, MODIFY, DELETE, LIST }) {
			TaskHandlers.onJson(server, action, h, new TaskHandlers.Action() {
				public JsonObject run(long pid, JsonObject req) {
					return h.run(action, req);
				}
			});
		}
	}

	JsonObject run(int action, JsonObject req) {
		long id = req.has("serverId") ? req.get("serverId").getAsLong() : 0;
		JsonElement t = req.get("template");
		if (action == CREATE) {
			if (t == null || !t.isJsonObject()) {
				return result(BAD_REQUEST);
			}
			JsonObject template = t.getAsJsonObject().deepCopy();
			template.addProperty("serverId", nextId);
			templates.put(nextId++, template);
			return withTemplate(template);
		}
		if (action == LIST) {
			JsonArray list = new JsonArray();
			for (JsonObject template : templates.values()) {
				if (template.get("module").equals(req.get("module")) && template.get("type").equals(req.get("type"))) {
					list.add(template);
				}
			}
			JsonObject o = result(OK);
			o.add("templates", list);
			return o;
		}
		JsonObject stored = templates.get(id);
		if (stored == null) {
			return result(NOT_FOUND);
		}
		if (action == GET) {
			return withTemplate(stored);
		}
		if (action == DELETE) {
			templates.remove(id);
			return result(OK);
		}
		if (t == null || !t.isJsonObject()) {
			return result(BAD_REQUEST);
		}
		JsonObject template = t.getAsJsonObject().deepCopy();
		template.addProperty("serverId", id);
		templates.put(id, template);
		return withTemplate(template);
	}

	static JsonObject withTemplate(JsonObject template) {
		JsonObject o = result(OK);
		o.add("template", template);
		return o;
	}
}
