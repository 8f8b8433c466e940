/*
 * Shows the task management screen with a back button and an entry for completion settings.
 * Tapping the entry first loads the task rule behind a progress dialog. SetTaskRuleActivity opens
 * only when that load succeeds with data, and it then loads the rule again itself; a failed load
 * shows a toast instead.
 */
package com.garsadex.pocket.task.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.SoftwareAutoHideActivity;
import com.garsadex.pocket.utils.AndroidUtils;

/**
 * 任务的权限设置对象
 */
public class TaskPermissionActivity extends SoftwareAutoHideActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_manager);
		initViews();
	}

	/**
	 * 监听点击事件
	 */
	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.task_manager, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
		findViewById(R.id.complete_setting).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.complete_setting:
			// onStart shows the dialog before the request. The result handler drops results after
			// the activity is destroyed, and otherwise dismisses the dialog on the UI thread
			// before it checks the outcome.
			TaskService.loadTaskRule(new LoadCallback() {

				@Override
				public void onStart() {
					showProgressDialogRes(null, R.string.load_data);
				}

				@Override
				public <T> void onResult(ResultCallback.CallbackResult<T> result) {
					if (isActivityDestroyed()) {
						return;
					}
					AndroidUtils.runOnUiThread(TaskPermissionActivity.this, new Runnable() {

						@Override
						public void run() {
							TaskPermissionActivity.this.dismissProgressDialog();
							if (result.data == null || result.isError) {
								showCenterToastRes(R.string.load_failed);
								return;
							}

							Intent intent = new Intent(TaskPermissionActivity.this, SetTaskRuleActivity.class);
							startActivity(intent);
						}
					});

				}
			});
			break;
		}

	}

}
