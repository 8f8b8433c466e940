/*
 * Abstract ResultCallback that adds an optional no-op onStart hook.
 */
package com.garsadex.pocket.common.callback;

/**
 * 带“开始加载”通知的结果回调：加载开始时先调 onStart，结果到来时调 onResult。
 */
public abstract class LoadCallback implements ResultCallback {

	public void onStart() {
	}
}
