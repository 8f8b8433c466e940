/*
 * Edits only the description text of an existing subtask and saves it to the server before
 * returning. onCreate reads the TaskVo from "extra_task_vo", fills the input with its content and
 * keeps that content as the baseline. The deadline block is hidden and the keyboard opens shortly
 * after each resume. submit sends a CONTENT-only update when the trimmed text differs from the
 * baseline, then returns the trimmed text under "extra_details_after_edited". Leaving with unsaved
 * changes asks for confirmation first.
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.utils.KeyboardUtils;

/**
 * 子任务详细内容的编辑界面
 * 
 */
public class MissionSubEditDetailsActivity extends MissionBaseCreateActivity {

	/** 要进行编辑的任务基础对象 */
	private TaskVo taskVo;

	/** 编辑前任务内容的值 */
	private String originalContent;

	/** “是否撤销此次修改”的对话框 */
	private MoaAlertDialog quitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntent();
		// 设置内容文本
		if (taskVo != null && taskVo.serverId > 0L) {
			setDetails(taskVo.content);
			originalContent = taskVo.content;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 延时弹出键盘，便于直接输入详细内容
		detailsInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				KeyboardUtils.showKeyboard(MissionSubEditDetailsActivity.this, detailsInput);
			}
		}, 200L);
	}

	@Override
	protected int getDetailsHint() {
		return R.string.mission_enter_sub_details;
	}

	/**
	 * 移除掉大块的时间选择器布局
	 */
	@Override
	protected void initViews() {
		super.initViews();
		findViewById(R.id.ll_big_block).setVisibility(View.GONE);
		deadlineForm.setVisibility(View.GONE);
	}

	@Override
	protected int getTitleRes() {
		return R.string.mission_edit_sub_mission_details;
	}

	/**
	 * 从传递过来的Intent对象中读取数据
	 */
	protected Intent readIntent() {
		final Intent intent = getIntent();
		taskVo = intent.getParcelableExtra("extra_task_vo");
		// A missing task or a server id of 0 or less closes the screen, because there is nothing
		// to update on the server.
		if (taskVo == null || taskVo.serverId <= 0L) {
			showToastRes(R.string.mission_not_exist);
			finish();
		}
		return intent;
	}

	/**
	 * 
	 * @return 判断是否对内容进行了编辑
	 */
	protected boolean isContentChanged() {
		return !detailsInput.getText().toString().trim().equals(originalContent);
	}

	/**
	 * 是否确定退出【对子任务的描述内容进行编辑而不是详细界面的编辑】
	 */
	@Override
	protected boolean canQuit() {
		boolean canQuit = true;
		if (isContentChanged()) {
			// The dialog is built once. Its "yes" finishes without saving, and "no" keeps the user
			// on the screen.
			if (quitDialog == null) {
				quitDialog = new MoaAlertDialog.Builder(this).setMessage(getString(R.string.quit_modify))
						.setPositiveText(getString(R.string.yes))
						.setNegativeText(getString(R.string.no)).setPositiveListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}).create();
			}

			quitDialog.show();
			// Returning false stops the quit while the dialog decides.
			canQuit = false;
		}

		return canQuit;
	}

	/**
	 * 将对内容判断是否存在修改了的方法写在了<code>isContentChanged()</code>中，
	 * 如果发生了修改，则提交到服务器，否则直接关闭界面
	 */
	@Override
	protected void submit() {
		if (!isContentChanged()) {
			finish();

		} else {
			final Task task = new Task();
			task.serverId = taskVo.serverId;
			task.id = taskVo.id;
			task.taskContent = detailsInput.getText().toString().trim();
			// ctrl "CONTENT" limits the update to the description; only the server id, local id
			// and text are set.
			task.ctrl = Task.TaskField.CONTENT.name();

			// 向服务器提交
			showLoading(R.string.mission_modifying);
			TaskService.uploadTaskPicturesForId(task, new ResultCallback() {
				@Override
				public <T> void onResult(ResultCallback.CallbackResult<T> result) {
					// A reply that arrives after the screen has closed is ignored.
					if (isFinishing() || isActivityDestroyed()) {
						return;
					}
					dismissLoadingDialog();
					if (result.isError) {
						new ErrorHandler().showError(MissionSubEditDetailsActivity.this, result.errorCode);
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent data = new Intent();
								// The same trimmed text that was sent is returned, so the caller
								// shows what the server stored.
								data.putExtra("extra_details_after_edited", detailsInput.getText().toString().trim());
								setResult(RESULT_OK, data);
								finish();
							}
						});
					}
				}
			});
		}
	}

	@Override
	protected boolean isDetailsMode() {
		return true;
	}

	@Override
	protected boolean isDeadlineEnabled() {
		return false;
	}
}
