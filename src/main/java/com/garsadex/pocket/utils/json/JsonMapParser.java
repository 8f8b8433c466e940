/*
 * Converts a JSONObject into plain Java collections. toMap and toList pass every value through
 * convert, which recurses into nested objects and arrays, so the whole tree is copied. For
 * example, {"a":[1,{"b":null}]} becomes {a=[1,{b=null}]}.
 */
package com.garsadex.pocket.utils.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSONObject 转成 Map（嵌套的对象为 Map，数组为 List，null 为 null），键保持原顺序。
 */
public class JsonMapParser {

	public static Map<String, Object> toMap(JSONObject json) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// A null object yields an empty map rather than null.
		if (json == null) {
			return map;
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Entries are inserted in the order keys() returns, which the LinkedHashMap keeps.
			map.put(key, convert(json.opt(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(convert(array.opt(i)));
		}
		return list;
	}

	private static Object convert(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		// The JSON null sentinel becomes Java null; strings, numbers and booleans pass through
		// unchanged.
		if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}
}
