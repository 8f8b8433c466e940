/*
 * Shows one on/off switch for a bought feature and saves each change to the server under the given
 * function name. The switch is set from setting_status (1 is on, anything else off). A user toggle
 * sends the new value; on success the result intent is set but the screen stays open, and on
 * failure the switch goes back to the last saved value. The changing flag marks switch changes
 * made in code, so they do not start another save.
 */
package com.garsadex.pocket.store.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.service.StoreService;

/**
 * 已购功能的开关（签名审批、考勤绑定手机等）：setting_title 为标题，setting_status 为当前状态（1 开启），
 * setting_function_name 为功能名。切换后保存到服务端，成功后以 RESULT_OK 带回 setting_status 与
 * setting_function_name。
 */
public class ProductStatusSettingActivity extends BaseImageCacheActivity {

	/**
	 * The last value confirmed by the server, or the value passed in.
	 */
	private int status;
	private String functionName;
	private CheckBox statusSwitch;
	/**
	 * True only while showStatus changes the switch in code; the listener ignores changes made
	 * then.
	 */
	private boolean changing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity_status_setting);
		Intent intent = getIntent();
		status = intent.getIntExtra("setting_status", 0);
		functionName = intent.getStringExtra("setting_function_name");
		((TextView) findViewById(R.id.store_status_title)).setText(intent.getStringExtra("setting_title"));
		statusSwitch = (CheckBox) findViewById(R.id.store_status_switch);
		// Set before the listener is attached, so showing the initial state does not call the
		// server.
		statusSwitch.setChecked(status == 1);
		statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!changing) {
					saveStatus(isChecked ? 1 : 0);
				}
			}
		});
	}

	/**
	 * 显示状态（不保存）
	 */
	protected void showStatus(int newStatus) {
		status = newStatus;
		// Without the flag, the setChecked call below would fire the listener and send a save.
		changing = true;
		statusSwitch.setChecked(status == 1);
		changing = false;
	}

	private void saveStatus(final int newStatus) {
		showLoading(R.string.workflow_submiting_msg);
		StoreService.setFunctionStatus(functionName, newStatus, new StoreCallback<Boolean>() {
			@Override
			public void onSuccess(Boolean data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// Updated only after the server accepts the change, so a later failure
						// reverts to this confirmed value.
						status = newStatus;
						Intent result = new Intent();
						result.putExtra("setting_status", status);
						result.putExtra("setting_function_name", functionName);
						// The result is replaced on each successful save, so the caller gets the
						// last saved status when the screen closes.
						setResult(Activity.RESULT_OK, result);
					}
				});
			}

			@Override
			public void onError(final int errorCode, String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isActivityDestroyed() || isFinishing()) {
							return;
						}
						dismissLoadingDialog();
						// 保存失败时开关回到原来的状态
						showStatus(status);
						new ErrorHandler().showError(ProductStatusSettingActivity.this, errorCode);
					}
				});
			}
		});
	}
}
