/*
 * Creates a subtask through TaskService.createTaskWithParent, with the parent id set by the base
 * class, then returns it to the caller as a TaskVo.
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.task.vo.TaskVo;

/**
 * 创建子任务：内容、负责人（父任务成员之一）、截止时间。创建成功后把新子任务
 * （extra_taskvo_just_created）交回父任务界面。
 */
public class MissionSubCreateActivity extends MissionSubBaseCreateActivity {

	/**
	 * Set from the server result just before finishWithResult reads it.
	 */
	private TaskVo created;

	@Override
	protected int getTitleRes() {
		return R.string.mission_create_sub_mission;
	}

	@Override
	protected int getDetailsHint() {
		return R.string.mission_enter_sub_details;
	}

	@Override
	protected void submit() {
		final Task task = buildTask();
		showProgressDialogRes(null, R.string.creating);
		TaskService.createTaskWithParent(task, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A closed screen ignores the late result.
						if (isFinishing()) {
							return;
						}
						dismissProgressDialog();
						if (result.isError) {
							new ErrorHandler().showError(MissionSubCreateActivity.this, result.errorCode);
						} else {
							// The result data is taken as the created Task and converted for the
							// caller.
							created = TaskVo.TaskVoFactory.create((Task) result.data);
							finishWithResult();
						}
					}
				});
			}
		});
	}

	@Override
	protected void finishWithResult() {
		Intent data = new Intent();
		// The caller receives the subtask under extra_taskvo_just_created, with RESULT_OK.
		data.putExtra("extra_taskvo_just_created", created);
		setResult(RESULT_OK, data);
		finish();
	}
}
