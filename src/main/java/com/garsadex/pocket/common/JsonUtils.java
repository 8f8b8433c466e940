/*
 * Converts to and from JSON with Gson; null input and malformed JSON both return null.
 */
package com.garsadex.pocket.common;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Gson 的 JSON 读写；解析失败时返回 null。
 */
public class JsonUtils {

	/**
	 * One Gson instance is shared by all calls; Gson can be used from several threads.
	 */
	private static final Gson GSON = new Gson();

	public static String toJson(Object data) {
		return GSON.toJson(data);
	}

	public static <T> T fromJson(String json, Type type) {
		return fromJson(GSON, json, type);
	}

	public static <T> T fromJson(Gson gson, String json, Type type) {
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}
}
