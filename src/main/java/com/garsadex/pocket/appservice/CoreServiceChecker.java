/*
 * Reports synchronously whether a user is signed in, judged by the application instance existing
 * and its current user id being positive.
 */
package com.garsadex.pocket.appservice;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;

/**
 * 检查核心服务能否启动：须有已登录的用户。结果（Boolean）在调用线程上回调
 */
public class CoreServiceChecker {

	private CoreServiceChecker() {
	}

	public static void check(ResultCallback callback) {
		MoaApplication app = MoaApplication.getInstance();
		// A user id of 0 or less counts as no user. The result is always delivered as success
		// data, never as an error.
		boolean ok = app != null && app.getCurrentUserId() > 0;
		CallbackUtils.successCallback(callback, Boolean.valueOf(ok));
	}
}
