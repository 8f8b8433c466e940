/*
 * Handles the server's answer to an admin approving or rejecting a join request. On success it
 * only logs the request id and status from params, which the caller fills in before the request.
 * On an error or a null result, and only while the activity is not finishing, it shows the error
 * on the UI thread and reloads the list.
 */
package com.garsadex.pocket.roster.callback;

import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.joincompany.AdminApprovalActivity;

/**
 * 管理员同意或拒绝一条加入申请后的回调。界面在发出请求时已把该申请移出列表, 失败时提示错误并重新拉取列表,
 * 让申请重新出现。
 */
public class ApplyCallback implements ResultCallback {

	/**
	 * 本次处理的申请: status 为 1 表示同意, -1 表示拒绝
	 */
	public static class Params {
		public long applyId;
		public int status;
	}

	public Params params;

	private final AdminApprovalActivity activity;

	public ApplyCallback(AdminApprovalActivity activity) {
		this.activity = activity;
	}

	@Override
	public <T> void onResult(final CallbackResult<T> result) {
		if (result != null && !result.isError) {
			AppLogger.log("ApplyCallback", "apply " + (params == null ? 0 : params.applyId) + " handled, status "
					+ (params == null ? 0 : params.status));
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		// A null result counts as a failure and is shown with code -1.
		final int code = result == null ? -1 : result.errorCode;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ErrorHandler().showError(activity, code);
				activity.refreshList();
			}
		});
	}
}
