package server;

import static server.TaskHandlers.result;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the backend's file service (HTTP JSON on srv.action): getUploadToken hands out a
 * one-use token and this server as the upload host (an empty token when the file is already held),
 * upload stores the Base64 body under its key, reportUpload records the size and picture size,
 * getFileUrl answers the file's address, where its bytes are served. Files are kept in memory.
 */
public class FileHttpHandlers {

	static final int OK = 0;
	static final int NOT_FOUND = -1;
	static final int BAD_TOKEN = -2;
	static final int INVALID = -3;

	private static final class StoredFile {
		byte[] bytes;
		long size;
		int width;
		int height;
	}

	private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
	/** each handed-out token with its key: two uploads of one content each keep their own */
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();

	static void register(MoaServer server) {
		final FileHttpHandlers h = new FileHttpHandlers();
		final HttpJsonServer http = server.getHttp();
		http.register("getUploadToken", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.token(p.get("key"), "127.0.0.1:" + http.getPort());
			}
		});
		http.register("upload", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.upload(p.get("key"), p.get("token"), body);
			}
		});
		http.register("reportUpload", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.report(p.get("key"), num(p.get("size")), (int) num(p.get("width")), (int) num(p.get("height")));
			}
		});
		http.register("getFileUrl", new HttpJsonServer.Method() {
			public Object call(Map<String, String> p, String body) throws ServerError {
				return h.url(p.get("key"), p.get("type"));
			}
		});
		// the address getFileUrl gives answers the stored bytes
		http.addContext("/files/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] bytes = h.bytes(ex.getRequestURI().getPath().substring("/files/".length()));
				ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
				if (bytes != null) {
					ex.getResponseBody().write(bytes);
				}
				ex.close();
			}
		});
	}

	static long num(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	synchronized JsonObject token(String key, String host) {
		if (key == null || key.isEmpty()) {
			return result(INVALID);
		}
		JsonObject o = result(OK);
		if (files.containsKey(key) && files.get(key).bytes != null) {
			o.addProperty("token", "");
		} else {
			String token = UUID.randomUUID().toString();
			tokens.put(token, key);
			o.addProperty("token", token);
		}
		o.addProperty("zoneType", 1);
		o.addProperty("uploadHost", host);
		o.addProperty("zoneOption", 0);
		return o;
	}

	synchronized JsonObject upload(String key, String token, String body) {
		if (key == null || token == null || !key.equals(tokens.get(token))) {
			return result(BAD_TOKEN);
		}
		byte[] bytes;
		try {
			bytes = Base64.getDecoder().decode(body == null ? "" : body.trim());
		} catch (IllegalArgumentException e) {
			return result(INVALID);
		}
		tokens.remove(token);
		StoredFile f = files.get(key);
		if (f == null) {
			f = new StoredFile();
			files.put(key, f);
		}
		f.bytes = bytes;
		f.size = bytes.length;
		JsonObject o = result(OK);
		o.addProperty("key", key);
		return o;
	}

	synchronized JsonObject report(String key, long size, int width, int height) {
		StoredFile f = key == null ? null : files.get(key);
		if (f == null || f.bytes == null) {
			return result(NOT_FOUND);
		}
		if (size > 0) {
			f.size = size;
		}
		f.width = width;
		f.height = height;
		return result(OK);
	}

	synchronized byte[] bytes(String key) {
		StoredFile f = files.get(key);
		return f == null ? null : f.bytes;
	}

	synchronized JsonObject url(String key, String type) {
		StoredFile f = key == null ? null : files.get(key);
		if (f == null || f.bytes == null) {
			return result(NOT_FOUND);
		}
		JsonObject o = result(OK);
		o.addProperty("url", "files/" + key);
		o.addProperty("type", 1);
		o.addProperty("size", f.size);
		return o;
	}
}
