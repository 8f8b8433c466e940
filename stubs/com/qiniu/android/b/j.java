/*
 * Stand-in for the Qiniu Android upload SDK (obfuscated names as the code calls them): uploads the
 * file to the upload host that the server gives with the token, over HTTP, for real.
 */
package com.qiniu.android.b;

import android.util.Base64;

import com.qiniu.android.a.m;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 上传管理：把文件内容（Base64）POST 到区域主机的 srv.action?method=upload，带 key 与 token；
 * 发送时报告进度，可被取消。回调在调用线程上执行。
 */
public class j {
	private static final int CHUNK = 64 * 1024;
	private final a_2 conf;

	public j(a_2 conf) {
		this.conf = conf;
	}

	/**
	 * The params and mime type in the options go unused, and only the zone's first host is tried,
	 * whereas the SDK sends them with the upload and falls back to the other hosts.
	 */
	public void a(String filePath, String key, String token, g handler, k options) {
		h progress = options == null ? null : options.progress;
		f cancel = options == null ? null : options.cancel;
		if (conf == null || conf.zone == null || conf.zone.hosts[0] == null) {
			handler.a(key, new m(-1, "no upload host"), null);
			return;
		}
		File file = new File(filePath == null ? "" : filePath);
		if (!file.isFile()) {
			handler.a(key, new m(-3, "file not found: " + filePath), null);
			return;
		}
		HttpURLConnection conn = null;
		try {
			// An empty file is sent as an empty body here, whereas the SDK rejects a zero-size
			// file before uploading.
			byte[] body = Base64.encode(readAll(file), Base64.NO_WRAP);
			String host = conf.zone.hosts[0];
			URL url = new URL((host.startsWith("http") ? host : "http://" + host) + "/srv.action?method=upload&key="
					+ URLEncoder.encode(key, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			for (int off = 0; off < body.length; off += CHUNK) {
				if (cancel != null && cancel.a()) {
					handler.a(key, new m(-2, "cancelled"), null);
					return;
				}
				int n = Math.min(CHUNK, body.length - off);
				out.write(body, off, n);
				if (progress != null) {
					progress.a(key, (off + n) / (double) body.length);
				}
			}
			out.close();
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = in == null ? "" : new String(readAll(in), "UTF-8");
			JSONObject json = text.length() > 0 ? new JSONObject(text) : null;
			int result = json == null ? 0 : json.optInt("result", 0);
			handler.a(key, new m(status, status == 200 && result == 0 ? null : "result " + result), json);
		} catch (Exception e) {
			handler.a(key, new m(-1, String.valueOf(e)), null);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(File file) throws java.io.IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
