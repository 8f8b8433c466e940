/*
 * Settings screen with one checkbox that turns file logging on or off. The change applies to the
 * application at once and is saved under "log_configure".
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 通用设置：日志记录开关（与关于页面的调试开关同一项 "log_configure"）
 */
public class CommonSettingActivity extends BaseFragmentActivity implements View.OnClickListener {

	private CheckBox logCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_setting);
		TitleBar.createTitleWithListener(this, R.string.mine_common_setting, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		logCheckBox = (CheckBox) findViewById(R.id.common_log);
		// The initial state comes from the application's current flag, not from the saved
		// preference.
		logCheckBox.setChecked(MoaApplication.getInstance().isLogToFile());
		logCheckBox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.common_log:
			// By the time the click arrives the box has already toggled, so isChecked is the new
			// state.
			boolean on = logCheckBox.isChecked();
			MoaApplication.getInstance().setLogToFile(on);
			// The runtime flag is set first, so the choice takes effect immediately; the
			// preference keeps it for later.
			MoaApplication.getInstance().getPreferences().saveBoolean("log_configure", on);
			break;
		default:
			break;
		}
	}
}
