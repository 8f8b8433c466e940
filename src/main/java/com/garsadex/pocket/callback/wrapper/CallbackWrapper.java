/*
 * Lets a subclass act on a result before passing it on: onResult always runs onHandle first, then
 * forwards the same result to the wrapped callback if one was given.
 */
package com.garsadex.pocket.callback.wrapper;

import com.garsadex.pocket.common.callback.ResultCallback;

/**
 * 包一层回调：结果先交给 onHandle（如存缓存），再原样转给被包的回调（可为 null）。
 */
public abstract class CallbackWrapper implements ResultCallback {

	private final ResultCallback callback;

	public CallbackWrapper(ResultCallback callback) {
		this.callback = callback;
	}

	public abstract <T> void onHandle(CallbackResult<T> result);

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		onHandle(result);
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
