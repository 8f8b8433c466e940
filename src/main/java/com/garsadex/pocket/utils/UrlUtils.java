/*
 * Appends URL-encoded name=value pairs to a URL, using "?" or "&" before each pair. Values come
 * either from a map, where String.valueOf turns each into text, or from a Gson object.
 */
package com.garsadex.pocket.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 把参数编码后拼到地址后面（地址已有参数时用 &amp; 接上）。
 */
public class UrlUtils {

	public static String appendParams(String url, Map<String, Object> params) {
		StringBuilder sb = new StringBuilder(url);
		for (Map.Entry<String, Object> p : params.entrySet()) {
			// A null value becomes the text "null".
			append(sb, p.getKey(), String.valueOf(p.getValue()));
		}
		return sb.toString();
	}

	/**
	 * JSON 对象的每个成员作为一个参数；基本类型取其文字，对象与数组取 JSON 文字。
	 */
	public static String appendJsonParams(String url, JsonObject params) {
		StringBuilder sb = new StringBuilder(url);
		for (Map.Entry<String, JsonElement> p : params.entrySet()) {
			JsonElement v = p.getValue();
			append(sb, p.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, String value) {
		sb.append(sb.indexOf("?") >= 0 ? '&' : '?');
		try {
			sb.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
