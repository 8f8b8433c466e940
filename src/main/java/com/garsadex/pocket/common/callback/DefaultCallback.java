/*
 * ResultCallback for fire-and-forget requests: successes and null results are ignored, and
 * failures are logged with their error code.
 */
package com.garsadex.pocket.common.callback;

import com.garsadex.pocket.log.AppLogger;

/**
 * 不关心结果的回调：只把失败记到日志里。
 */
public class DefaultCallback implements ResultCallback {

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		if (result != null && result.isError) {
			AppLogger.log("DefaultCallback", "request failed, errorCode=" + result.errorCode);
		}
	}
}
