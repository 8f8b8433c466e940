/*
 * Checks the saved ticket with the server before entering the app. It builds a VerifyRequest from
 * the current user, the company id and the ticket, and sends it without a network pre-check. The
 * answer is posted to the UI thread and handled in onVerified. There a failure goes to the login
 * screen, and success refreshes the stored ticket, starts sync and opens either the pending push
 * target or the main screen.
 */
package com.garsadex.pocket.login.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseLaunchActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.login.protocol.VerifyProtoNet;
import com.garsadex.pocket.login.protocol.VerifyRequest;
import com.garsadex.pocket.login.protocol.VerifyResult;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.sync.service.SyncManager;

/**
 * 用保存的票据向服务器校验登录（VERIFY_TICKET），成功后进入主界面或推送指定的界面，失败回到登录界面
 */
public class VerifyActivity extends BaseLaunchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);

		MoaApplication app = MoaApplication.getInstance();
		VerifyRequest request = new VerifyRequest();
		request.accountId = app.getCurrentUserId();
		// deviceId carries the company id, just as TicketVerifyRequest fills it.
		request.deviceId = app.getCompanyId();
		request.ticket = ServerClock.getTicket();
		// With no ticket there is nothing to verify, so the login screen opens without a request.
		if (request.ticket == null) {
			new LoginFailHandler().gotoLoginPage();
			finish();
			return;
		}
		VerifyProtoNet.verifyAsync(request, false, new ResultCallback() {

			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onVerified(result);
					}
				});
			}
		});
	}

	private void onVerified(ResultCallback.CallbackResult<?> result) {
		// The answer can arrive after the user has left this screen. Starting screens from a
		// destroyed activity is skipped.
		if (isActivityDestroyed()) {
			return;
		}
		if (result.isError) {
			LoginFailHandler handler = new LoginFailHandler();
			// 票据失效时handle已清除登录信息并打开登录界面；其它错误保留票据，同样回到登录界面
			if (!handler.handle(true, result)) {
				handler.gotoLoginPage();
			}
			finish();
			return;
		}
		VerifyResult verifyResult = (VerifyResult) result.data;
		// The stored login is rewritten only when the server sent a ticket. The trailing null
		// passes no domain.
		if (verifyResult != null && verifyResult.ticket != null) {
			ServerClock.saveLogin(verifyResult.ticket, verifyResult.accountId, verifyResult.deviceId, null);
		}
		// 校验成功后开始接收服务器推送
		SyncManager.getInstance().start();
		// A notification tap can route through this screen by attaching its own Intent. That
		// Intent is opened instead of the main screen.
		Intent pushIntent = getIntent().getParcelableExtra("key_push_intent");
		if (pushIntent != null) {
			startActivity(pushIntent);
		} else {
			new MainIntentManager().startMainActivity(this, 0, null);
		}
		finish();
	}
}
