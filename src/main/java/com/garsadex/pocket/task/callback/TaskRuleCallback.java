/*
 * On success, wraps the integer in cbr.data as a TaskRule, saves it as JSON under the TASK_RULE
 * configuration key, and posts a broadcast of ACTION_TASK_RULE_CHANGE carrying the rule to the
 * main handler; an error returns without saving or broadcasting.
 */
package com.garsadex.pocket.task.callback;

import android.content.Intent;

import com.google.gson.Gson;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.task.pojo.TaskRule;

/**
 * {@link TaskRule} 变化广播
 */
public class TaskRuleCallback implements ResultCallback {

	@SuppressWarnings("unused")
	private final String TAG = "SyncTaskRuleCallback";

	@Override
	public <T> void onResult(final CallbackResult<T> cbr) {

		if (cbr.isError) {
			return;
		}

		final TaskRule rule = new TaskRule();
		rule.taskRule = (Integer) cbr.data;

		Gson gson = new Gson();
		// A failed save is swallowed, so the broadcast still goes out with the new rule.
		try {
			// 同步任务规则到本地
			PersonalConfigureService
					.save(ConfigureModule.TASK_RULE, gson.toJson(rule));
		} catch (Exception e) {
			// ignore
		}
		new CallbackResult<>().data = rule;

		// The broadcast is sent from the main thread after onResult returns; rule is final so the
		// Runnable can read it.
		MoaApplication.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction(BroadcastActions.ACTION_TASK_RULE_CHANGE);
				intent.putExtra(BroadcastActions.EXTRA_TASK_RULE, rule);
				MoaApplication.getInstance().sendBroadcast(intent);
			}
		});
	}
}
