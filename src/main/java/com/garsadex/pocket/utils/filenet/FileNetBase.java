/*
 * Keeps a list of ResultCallback listeners for each upload key and passes each status change to
 * all of them. Keys are matched with equals and hashCode, and a key's entry is dropped once its
 * last listener is removed.
 */
package com.garsadex.pocket.utils.filenet;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.utils.filenet.service.FileNetRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按上传 key 登记状态监听者；状态变化时把 FileNetRequest 作为 data 交给该 key 的每个监听者。
 */
public class FileNetBase {

	private final Map<Object, List<ResultCallback>> listeners = new ConcurrentHashMap<Object, List<ResultCallback>>();

	public void addListener(Object key, ResultCallback callback) {
		if (key == null || callback == null) {
			return;
		}
		List<ResultCallback> list;
		// The lock makes get-or-create atomic, so two threads adding listeners for one new key
		// share a single list instead of one overwriting the other.
		synchronized (listeners) {
			list = listeners.get(key);
			if (list == null) {
				list = new CopyOnWriteArrayList<ResultCallback>();
				listeners.put(key, list);
			}
		}
		// Adding the same callback twice for a key has no extra effect.
		if (!list.contains(callback)) {
			list.add(callback);
		}
	}

	public void removeListener(Object key, ResultCallback callback) {
		if (key == null) {
			return;
		}
		List<ResultCallback> list = listeners.get(key);
		if (list != null) {
			list.remove(callback);
			if (list.isEmpty()) {
				listeners.remove(key);
			}
		}
	}

	public void notifyStatusChanged(Object key, FileNetRequest request) {
		List<ResultCallback> list = key == null ? null : listeners.get(key);
		if (list == null) {
			return;
		}
		// Looping over a copy lets a callback remove itself during notification. Each callback
		// gets its own CallbackResult, so one cannot change what another sees.
		for (ResultCallback callback : new ArrayList<ResultCallback>(list)) {
			CallbackResult<FileNetRequest> result = new CallbackResult<FileNetRequest>();
			result.data = request;
			callback.onResult(result);
		}
	}
}
