/*
 * Sends one HTTP request on a background thread and hands the response text to a callback, or null
 * if the status is not 2xx or an IOException occurs. Builder collects the url, method, params,
 * headers, JSON body and callback. execute runs onStart on the calling thread, then starts a new
 * thread whose run calls request and then onResult on that thread. request passes the builder's
 * url through ConnectManager.resolveUrl and puts the encoded params in the query string, or in the
 * form body for POST.
 */
package com.garsadex.pocket.loader;

import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 在后台线程发一个 HTTP 请求，把响应正文（失败时为 null）交给回调；回调在后台线程上执行。
 */
public class HttpAsyncThread extends Thread {

	private static final String TAG = "HttpAsyncThread";
	/**
	 * Thirty seconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * GET：参数拼在地址上；POST：参数作为表单正文；JSON：参数拼在地址上，正文为 JSON。
	 */
	public enum RequestMethod {
		GET, POST, JSON
	}

	public interface Callback {
		void onStart();

		void onResult(String result);
	}

	/**
	 * run reads every request setting and the callback from this builder when the thread runs, not
	 * when it is constructed.
	 */
	private final Builder builder;

	private HttpAsyncThread(Builder builder) {
		this.builder = builder;
	}

	@Override
	public void run() {
		// Stays null both when request throws an IOException and when it returns null for a
		// non-2xx status, so onResult cannot tell the two apart.
		String result = null;
		try {
			result = request();
		} catch (IOException e) {
			AppLogger.error(TAG, e);
		}
		if (builder.callback != null) {
			builder.callback.onResult(result);
		}
	}

	private String request() throws IOException {
		// Encoded for every method: JSON sends params in the query string and builder.body as the
		// payload.
		String query = encode(builder.params);
		String url = ConnectManager.resolveUrl(builder.url);
		if (builder.method != RequestMethod.POST && query.length() > 0) {
			url = url + (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		for (Map.Entry<String, String> h : builder.headers.entrySet()) {
			conn.setRequestProperty(h.getKey(), h.getValue());
		}
		byte[] body = null;
		if (builder.method == RequestMethod.POST) {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			body = query.getBytes("UTF-8");
		} else if (builder.method == RequestMethod.JSON) {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// A null body is sent as an empty payload.
			body = (builder.body == null ? "" : builder.body).getBytes("UTF-8");
		} else {
			conn.setRequestMethod("GET");
		}
		try {
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// Integer division keeps only 200 to 299, e.g. 204 / 100 = 2, while 304 gives 3 and
			// returns null; the log shows the url before it was resolved.
			if (code / 100 != 2) {
				AppLogger.log(TAG, "http " + code + " " + builder.url);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			// Copies 4096-byte chunks until read stops returning data, then decodes the bytes as
			// UTF-8 whatever charset the response declares.
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			// Runs after a normal return, after the non-2xx return and when a write or read
			// throws.
			conn.disconnect();
		}
	}

	private static String encode(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// Insertion order is kept. Example: {q="a b", n=3} encodes to "q=a+b&n=3", and a null
		// value is encoded as the text "null".
		for (Map.Entry<String, Object> p : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
		}
		return sb.toString();
	}

	public static class Builder {
		private String url;
		private RequestMethod method = RequestMethod.GET;
		private String body;
		private Callback callback;
		/**
		 * Adding a name again replaces its value but keeps its first position in the encoded
		 * string.
		 */
		private final Map<String, Object> params = new LinkedHashMap<String, Object>();
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		public Builder setMethod(RequestMethod method) {
			this.method = method;
			return this;
		}

		public Builder addParam(String name, Object value) {
			params.put(name, value);
			return this;
		}

		public Builder addHeader(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public Builder setBody(String body) {
			this.body = body;
			return this;
		}

		public Builder setCallback(Callback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * 先回调 onStart，再在后台线程发请求。
		 */
		public void execute() {
			if (callback != null) {
				callback.onStart();
			}
			// Each call starts a separate thread that reads this same builder.
			new HttpAsyncThread(this).start();
		}
	}
}
