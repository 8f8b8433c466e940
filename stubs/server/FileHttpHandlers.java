package server;

import static server.TaskHandlers.result;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend's file service (HTTP JSON on srv.action): getUploadToken hands out a
 * one-use token and this server as the upload host (an empty token when the file is already held),
 * upload stores the Base64 body under its key, reportUpload records the size and picture size,
 * getFileUrl answers the file's address, files/KEY its bytes. Files are kept in memory; the seeded
 * adverts' pictures are held from the start.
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
		http.serveFiles("/files/", h::bytes);
		try {
			// the picture of each seeded advert: a plain image of its size
			for (AdvertHandlers.Seed s : AdvertHandlers.loadSeed()) {
				StoredFile f = new StoredFile();
				f.bytes = plainPng(s.width, s.height);
				f.size = f.bytes.length;
				f.width = s.width;
				f.height = s.height;
				h.files.put(s.imageKey, f);
			}
		} catch (IOException e) {
			throw new IllegalStateException("advert_seed.json", e);
		}
	}

	static byte[] plainPng(int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(0x2F80ED));
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	synchronized byte[] bytes(String key) {
		StoredFile f = files.get(key);
		return f == null ? null : f.bytes;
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
