package com.garsadex.pocket.common.interfaces;

import com.garsadex.pocket.common.callback.ResultCallback;

/**
 * 带动作编号的结果回调：结果连同创建时给的动作编号一起交给 onResult(int, CallbackResult)。
 */
public abstract class ContactResultListener implements ResultCallback {

	private final int action;

	public ContactResultListener(int action) {
		this.action = action;
	}

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		onResult(action, result);
	}

	public abstract void onResult(int action, CallbackResult<?> result);
}
