/*
 * Stores responses by integer key behind one lock. get returns null for a missing key, and clear
 * drops every entry at once.
 */
package com.garsadex.pocket.cache;

import android.util.SparseArray;

/**
 * 按整数键缓存接口返回的数据（如列表首页），数据变化时整体清空。
 */
public class CallbackCache {

	private final SparseArray<Object> entries = new SparseArray<Object>();

	public synchronized void put(int key, Object value) {
		entries.put(key, value);
	}

	/** 没有时为 null */
	public synchronized Object get(int key) {
		return entries.get(key);
	}

	public synchronized void clear() {
		entries.clear();
	}
}
