package server;

import com.garsadex.pocket.common.error.ErrorCodes;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the backend's HTTP JSON service (workflow {@code srv.action?method=...}, uploads):
 * every request goes to the method registered under its {@code method} parameter and is answered
 * from ServerState. Later parts register their methods with {@link #register}.
 */
public class HttpJsonServer {

	/** One JSON method: query parameters and request body in, an object to serialise out. */
	public interface Method {
		Object call(Map<String, String> params, String body) throws ServerError;
	}

	private final ServerState state;
	private final HttpServer server;
	private final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

	HttpJsonServer(ServerState state, int port) throws IOException {
		this.state = state;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	/** Serves the method by m; returns the one it replaces (null: none). */
	public Method register(String method, Method m) {
		return methods.put(method, m);
	}

	/** Answers GET requests under path with the bytes files gives for the rest of the path (404: none). */
	public void serveFiles(final String path, final java.util.function.Function<String, byte[]> files) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] b = files.apply(ex.getRequestURI().getPath().substring(path.length()));
				ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
				if (b != null) {
					ex.getResponseBody().write(b);
				}
				ex.close();
			}
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public ServerState getState() {
		return state;
	}

	void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
		String body = readAll(ex.getRequestBody());
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(parseQuery(body));
		}
		Object answer;
		Method m = methods.get(String.valueOf(params.get("method")));
		if (m == null) {
			answer = error(ErrorCodes.UNKNOWN_ACTION);
		} else {
			try {
				answer = m.call(params, body);
			} catch (ServerError e) {
				answer = error(e.code);
			}
		}
		byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static JsonObject error(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("result", code);
		return o;
	}

	private static Map<String, String> parseQuery(String q) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (q == null || q.length() == 0) {
			return map;
		}
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return map;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bo.write(buf, 0, n);
		}
		return new String(bo.toByteArray(), StandardCharsets.UTF_8);
	}
}
