/*
 * Moves ResultCallback results onto the main looper by posting a Message whose what is the fixed
 * action and whose obj is the result.
 */
package com.garsadex.pocket.common.interfaces;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.pocket.common.callback.ResultCallback;

/**
 * 带动作编号的结果回调：结果连同创建时给的动作编号一起在主线程交给 onResult(int, CallbackResult)，
 * 回调里可以直接改界面。
 */
public abstract class ContactResultListener extends Handler implements ResultCallback {

	private final int action;

	public ContactResultListener(int action) {
		super(Looper.getMainLooper());
		this.action = action;
	}

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		// The message carries both values, so handleMessage can pass them back together.
		obtainMessage(action, result).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		onResult(msg.what, (CallbackResult<?>) msg.obj);
	}

	public abstract void onResult(int action, CallbackResult<?> result);
}
