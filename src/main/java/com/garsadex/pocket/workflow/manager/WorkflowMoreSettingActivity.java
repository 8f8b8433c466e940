/*
 * Shows one switch for a workflow setting and hands its state back to the caller. The incoming
 * extra "workflow_more_setting", which is 1 when absent, decides whether the switch starts
 * checked. Leaving by back press or by the left title button returns RESULT_OK with 1 for checked
 * or 0 for unchecked under the same key.
 */
package com.garsadex.pocket.workflow.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;

public class WorkflowMoreSettingActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/** 设置参数 */
	private int settingValue = 1;
	private TitleBar titleBar;
	private SwitchTextFieldView skipSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_more_setting);
		// readExtras must run before initViews, because initViews sets the switch from
		// settingValue; in the other order the switch would always follow the default 1.
		readExtras();
		initViews();
	}

	private void initViews() {
		titleBar = TitleBar.createTitleWithListener(this,
				R.string.workflow_more_setting_title, this,
				ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker);
		skipSwitch = (SwitchTextFieldView) findViewById(R.id.stfv_skip);
		// Only exactly 1 checks the switch; 0, 2 or a negative value all leave it unchecked.
		if (settingValue == 1) {
			skipSwitch.setChecked(true);
		} else {
			skipSwitch.setChecked(false);
		}
	}

	protected void readExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			settingValue = intent
					.getIntExtra("workflow_more_setting", 1);
		}
	}
	
	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("workflow_more_setting", skipSwitch.isChecked() ? 1
				: 0);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The default back handling is not called, so backing out still delivers the switch state
		// with RESULT_OK instead of a cancelled result.
		finishWithResult();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finishWithResult();
			break;

		case R.id.view_title_right:
			break;
		}
	}
}
