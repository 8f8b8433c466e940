/*
 * Screen that changes the login password and opens the bound-phone page. Input is checked locally
 * first. The request then runs asynchronously with the button disabled and a loading dialog shown.
 * The result comes back on the UI thread to close the dialog, re-enable the button, and either
 * show the server error or confirm and close.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.login.protocol.LoginAccount;
import com.garsadex.pocket.login.protocol.LoginProtobufNet;
import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 账号与密码：修改登录密码（LoginProtobufNet.modifyPasswordAsync），查看和更换绑定的手机
 */
public class AccountSettingActivity extends BaseFragmentActivity implements View.OnClickListener {

	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private Button modifyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);
		TitleBar.createTitleWithListener(this, R.string.mine_account_setting, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		oldPasswordEdit = (EditText) findViewById(R.id.old_password);
		newPasswordEdit = (EditText) findViewById(R.id.new_password);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_password);
		modifyButton = (Button) findViewById(R.id.btn_modify_password);
		modifyButton.setOnClickListener(this);
		findViewById(R.id.account_bind_cellphone).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.btn_modify_password:
			modifyPassword();
			break;
		case R.id.account_bind_cellphone:
			startActivity(new Intent(this, ShowBindedCellphoneActivity.class));
			break;
		default:
			break;
		}
	}

	private void modifyPassword() {
		String oldPwd = oldPasswordEdit.getText().toString();
		String newPwd = newPasswordEdit.getText().toString();
		String confirmPwd = confirmPasswordEdit.getText().toString();
		// 旧密码、新密码都要填写，两次输入的新密码要一致
		if (TextUtils.isEmpty(oldPwd)) {
			showToastRes(R.string.mine_old_password_empty);
			return;
		}
		if (TextUtils.isEmpty(newPwd)) {
			showToastRes(R.string.mine_new_password_empty);
			return;
		}
		// No trimming is done: new "abc" and confirm "abc " differ and are rejected.
		if (!newPwd.equals(confirmPwd)) {
			showToastRes(R.string.mine_password_not_same);
			return;
		}
		// LoginProtobufNet 从 username 取旧密码，从 password 取新密码
		LoginAccount account = new LoginAccount();
		account.username = oldPwd;
		account.password = newPwd;
		// Disabled until the callback returns, so a second tap can't send another request.
		modifyButton.setEnabled(false);
		final LoadingDialog loadingDialog = LoadingDialog.showLoading(this, R.string.mine_password_modifying);
		LoginProtobufNet.modifyPasswordAsync(account, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog is dismissed only while the activity isn't finishing and the
						// dialog is still showing.
						if (!isFinishing() && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						modifyButton.setEnabled(true);
						if (result.isError) {
							// The server's error code is shown through the shared label helper.
							labelHelper.showError(AccountSettingActivity.this, result.errorCode);
						} else {
							showToastRes(R.string.mine_password_modified);
							// The screen closes only on success; on error the fields keep their
							// text for another try.
							finish();
						}
					}
				});
			}
		});
	}
}
