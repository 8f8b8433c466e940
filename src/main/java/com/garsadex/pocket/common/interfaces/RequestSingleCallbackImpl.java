/*
 * Adapts the generic onResult to a non-generic abstract method.
 */
package com.garsadex.pocket.common.interfaces;

import com.garsadex.pocket.common.callback.ResultCallback;

/**
 * 只关心一个结果对象的回调：把 onResult 交给 onSingleResult。
 */
public abstract class RequestSingleCallbackImpl implements ResultCallback {

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		// Runs on the caller's thread; there is no thread switch here.
		onSingleResult(result);
	}

	public abstract void onSingleResult(CallbackResult<?> result);
}
