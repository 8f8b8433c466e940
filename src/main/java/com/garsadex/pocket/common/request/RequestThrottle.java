/*
 * Records the last mark time in milliseconds per key in a static map, locked on that map, so every
 * instance and thread shares it. With an interval of 60000, a key marked at time t is allowed
 * again from t+60000 on. A key that was never marked is always allowed.
 */
package com.garsadex.pocket.common.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 限制同一请求的频率：markRequested 记下成功请求的时间，之后 interval 毫秒内 canRequest 为 false。
 * 记录在进程内共享（各实例看到同一份）。
 */
public class RequestThrottle {

	private static final Map<String, Long> LAST = new HashMap<String, Long>();

	public boolean canRequest(String key, long interval) {
		synchronized (LAST) {
			Long last = LAST.get(key);
			return last == null || System.currentTimeMillis() - last >= interval;
		}
	}

	public void markRequested(String key) {
		synchronized (LAST) {
			LAST.put(key, System.currentTimeMillis());
		}
	}
}
