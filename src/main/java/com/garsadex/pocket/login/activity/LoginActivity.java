/*
 * Logs in with account and password in two requests on a worker thread. A click validates the
 * account, locks the button and starts loginOnWorker. That sends LOGIN, and its answer (seed and
 * algorithm) goes to authenticate. authenticate encodes the credentials with AuthKeyEncoder and
 * sends AUTH on the same LoginProtobufNet. Success goes to onAuthenticated, which saves the
 * session, starts sync and opens the main screen. Every failure, whether an error result or a
 * thrown exception, ends in onLoginFailed. Callbacks arrive off the UI thread, so both of those
 * end methods post their view work with runOnUiThread.
 */
package com.garsadex.pocket.login.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseLaunchActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.login.protocol.EncryptedLoginPayload;
import com.garsadex.pocket.login.protocol.LoginDeviceInfo;
import com.garsadex.pocket.login.protocol.LoginProtobufNet;
import com.garsadex.pocket.login.protocol.LoginResponse;
import com.garsadex.pocket.login.request.AuthKeyEncoder;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.sync.service.SyncManager;

/**
 * 登录界面：输入账号和密码，先LOGIN取得种子和算法，再AUTH认证，成功后保存票据进入主界面
 */
public class LoginActivity extends BaseLaunchActivity {

	private EditText accountView;
	private EditText passwordView;
	private TextView errorView;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		accountView = (EditText) findViewById(R.id.login_account);
		passwordView = (EditText) findViewById(R.id.login_password);
		errorView = (TextView) findViewById(R.id.login_error);
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// The account is trimmed, but the password is used exactly as typed, spaces included.
		final String account = accountView.getText().toString().trim();
		final String password = passwordView.getText().toString();
		// Only the account is checked here. An empty password still goes to the server and fails
		// there.
		if (TextUtils.isEmpty(account)) {
			showError(getString(R.string.login_account_empty));
			return;
		}
		errorView.setVisibility(View.GONE);
		// The button stays disabled until onLoginFailed re-enables it or the screen finishes, so
		// repeated clicks cannot start parallel logins.
		loginButton.setEnabled(false);
		showLoading(getString(R.string.login_logging_in));
		new Thread(new Runnable() {

			@Override
			public void run() {
				loginOnWorker(account, password);
			}
		}).start();
	}

	private void loginOnWorker(final String account, final String password) {
		// One instance carries both requests, because authenticate reuses it for AUTH after LOGIN.
		final LoginProtobufNet net = new LoginProtobufNet();
		LoginDeviceInfo info = new LoginDeviceInfo();
		info.loginAccount = account;
		try {
			net.login(info, new ResultCallback() {

				@Override
				public <T> void onResult(CallbackResult<T> result) {
					if (result.isError) {
						onLoginFailed(result);
						return;
					}
					// AUTH is started from inside the LOGIN callback, on whatever thread delivered
					// it.
					authenticate(net, account, password, (EncryptedLoginPayload) result.data);
				}
			});
		} catch (Exception e) {
			// A failure to send the request is turned into an error result, so the UI recovers the
			// same way as for a server error.
			onLoginFailed(CallbackUtils.exceptionResult());
		}
	}

	/** 用LOGIN返回的种子和算法加密账号密码后认证 */
	private void authenticate(LoginProtobufNet net, String account, String password, EncryptedLoginPayload payload) {
		try {
			// encode can throw a GeneralSecurityException when the AES algorithm is chosen. The
			// catch below turns that into an ordinary login failure.
			net.authenticate(AuthKeyEncoder.encode(account, password, payload), new ResultCallback() {

				@Override
				public <T> void onResult(CallbackResult<T> result) {
					if (result.isError) {
						onLoginFailed(result);
					} else {
						onAuthenticated((LoginResponse) result.data);
					}
				}
			});
		} catch (Exception e) {
			onLoginFailed(CallbackUtils.exceptionResult());
		}
	}

	private void onAuthenticated(final LoginResponse response) {
		// message为服务器返回的公司域名
		ServerClock.saveLogin(response.sessionKey, response.userId, response.deviceId, response.message);
		// 登录成功后开始接收服务器推送，并补取离线期间的消息
		SyncManager.getInstance().start();
		// The next call catches up on messages missed while logged out.
		SyncManager.getInstance().onVerified();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissLoadingDialog();
				// Tab index 0 is the first MainTabListener.Tab, the message tab.
				new MainIntentManager().startMainActivity(LoginActivity.this, 0, null);
				finish();
			}
		});
	}

	private void onLoginFailed(final ResultCallback.CallbackResult<?> result) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissLoadingDialog();
				loginButton.setEnabled(true);
				// A wrong password gets its own fixed text. All other codes are turned into text
				// by ErrorHandler, using the server's message.
				if (result.errorCode == ErrorCodes.PASSWORD_ERROR) {
					showError(getString(R.string.login_password_error));
				} else {
					showError(new ErrorHandler().withError(LoginActivity.this, result.errorCode, result.message));
				}
			}
		});
	}

	private void showError(String message) {
		errorView.setText(message);
		errorView.setVisibility(View.VISIBLE);
	}
}
