/*
 * A thread-safe string-keyed store. ConcurrentHashMap rejects null values, so putting null removes
 * the key instead, and get then returns null.
 */
package com.garsadex.pocket.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内的键值缓存（线程安全）；null 值不存。
 */
public class MemoryCache {

	private final ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<String, Object>();

	public void put(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public Object get(String key) {
		return map.get(key);
	}
}
