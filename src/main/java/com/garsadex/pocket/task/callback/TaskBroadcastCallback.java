/*
 * On success, passes the result to TaskService.handleTaskListResult with a no-op callback and then
 * broadcasts ACTION_UNFINISH_TASK_CHANGES; an error result returns without handling or
 * broadcasting.
 */
package com.garsadex.pocket.task.callback;

import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.task.service.TaskService;

/**
 * 任务广播回调
 */
public class TaskBroadcastCallback implements ResultCallback {

	@Override
	public <T> void onResult(final CallbackResult<T> cbr) {
		if (cbr.isError) {
			return;
		}

		TaskService.handleTaskListResult((CallbackResult) cbr, new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> cbr) {
			}
		});

		// 发广播(可能需要在此广播里加入数据)
		MoaApplication.getInstance().sendBroadcast(new Intent(BroadcastActions.ACTION_UNFINISH_TASK_CHANGES));

	}

}
