/*
 * Lets the user pick one of two task visibility rules, shown as two checkable rows where rule 0 is
 * the all row and rule 1 the header row. On creation it loads the saved rule and checks the
 * matching row; if loading fails the screen shows an error and closes. The finish button saves the
 * selection only when it differs from the loaded value. Cancel and back ask for confirmation
 * before a change is discarded.
 */
package com.garsadex.pocket.task.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.task.pojo.TaskRule;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;

/**
 * 任务的查看权限设置
 */

public class SetTaskRuleActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	private TextImageNormalForm allLayout;
	private TextImageNormalForm headerLayout;
	/**
	 * The rule as loaded; it stays null when loading fails, and applyRule and isRuleChanged both
	 * depend on that.
	 */
	private TaskRule rule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_task);
		initViews();
		loadTaskRule();
	}

	private void loadTaskRule() {
		TaskService.loadTaskRule(new LoadCallback() {

			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				// Results that arrive after the activity is destroyed are dropped.
				if (isActivityDestroyed()) {
					return;
				}
				if (!result.isError) {
					rule = (TaskRule) result.data;
				}

				// applyRule touches views and may finish the activity, so it is posted to the UI
				// thread; it also runs after an error so the null rule closes the screen.
				AndroidUtils.runOnUiThread(SetTaskRuleActivity.this, new Runnable() {

					@Override
					public void run() {
						applyRule();
					}
				});

			}

			@Override
			public void onStart() {

			}
		});
	}

	private void applyRule() {
		if (rule == null) {
			showToastRes(R.string.data_error);
			finish();
			return;
		}
		selectRule(rule.taskRule);
	}

	/**
	 * Any value other than 0 or 1 leaves both rows as they are.
	 */
	private void selectRule(int rule) {
		if (rule == 0) {
			allLayout.setChecked(true);
			headerLayout.setChecked(false);
		} else if (rule == 1) {
			allLayout.setChecked(false);
			headerLayout.setChecked(true);
		}
	}

	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.complete_setting, SetTaskRuleActivity.this, TextView.class, R.string.cancel, TitleBar.separatorMarker,
				TextView.class, R.string.finish);
		allLayout = (TextImageNormalForm) findViewById(R.id.all_layout);
		headerLayout = (TextImageNormalForm) findViewById(R.id.header_layout);
		allLayout.setOnClickListener(this);
		headerLayout.setOnClickListener(this);
	}

	@Override
	public String getTitleText() {
		return getString(R.string.location_setting);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			handleBack();
			break;
		case R.id.view_title_right:
			if (isRuleChanged()) {
				commitRule();
			} else {
				finish();
			}
			break;
		case R.id.all_layout:
			selectRule(0);
			break;
		case R.id.header_layout:
			selectRule(1);
			break;
		}
	}

	private void commitRule() {
		showProgressDialogRes(null, R.string.commiting);
		TaskRule pub = new TaskRule();
		// The saved value is derived from the all row alone: checked gives 0, anything else gives
		// 1.
		pub.taskRule = allLayout.isChecked() ? 0 : 1;
		TaskService.saveTaskRule(pub, new ResultCallback() {

			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				// A result that arrives while the screen is closing is ignored, and the progress
				// dialog is then not dismissed here.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				dismissProgressDialog();
				// On error the code is turned into a message and the screen stays open with the
				// selection intact; on success the screen closes.
				if (result.isError) {
					ErrorHandler errorHandler = new ErrorHandler();
					String errorMsg = errorHandler.getErrorMessage(SetTaskRuleActivity.this, result.errorCode);
					showCenterToast(errorMsg);
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * False when the checked row matches the loaded value (all with 0, header with 1). Also false
	 * while rule is not loaded.
	 */
	private boolean isRuleChanged() {
		if (rule == null) {
			return false;
		}
		return !(allLayout.isChecked() && rule.taskRule == 0) && !(headerLayout.isChecked() && rule.taskRule == 1);
	}

	/**
	 * Shared by the title's cancel button and the back key, so both go through the same change
	 * check.
	 */
	private void handleBack() {
		if (isRuleChanged()) {
			showQuitDialog();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * 退出是否确认对话框
	 */
	private void showQuitDialog() {
		String title = getString(R.string.quit_modify);
		final MoaAlertDialog dialog = new MoaAlertDialog(SetTaskRuleActivity.this);
		dialog.setTitle(title);
		dialog.setMessage("");
		dialog.setNegativeText(getString(R.string.no));
		dialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		dialog.setPositiveText(getString(R.string.yes));
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}

		});
		dialog.show();
	}

}
