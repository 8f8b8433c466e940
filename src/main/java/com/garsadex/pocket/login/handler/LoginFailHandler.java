package com.garsadex.pocket.login.handler;

import android.content.Intent;
import android.util.Log;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.login.protocol.LoginProtobufNet;

import java.io.IOException;

/**
 * 登录失效处理：注销、清除本地登录信息并回到登录界面
 */
public class LoginFailHandler {

	/** 向服务器注销，结果交给callback；在调用线程上同步执行 */
	public void logout(ResultCallback callback) {
		try {
			LoginProtobufNet.logout(callback);
		} catch (IOException e) {
			Log.w("LoginFailHandler", "logout failed", e);
			CallbackUtils.exceptionCallback(callback);
		}
	}

	/** 清除保存的票据和当前用户 */
	public void clearLoginState() {
		ServerClock.clearLogin();
		MoaApplication.getInstance().setCurrentContact(null);
	}

	/** 打开登录界面并关闭其余界面 */
	public void gotoLoginPage() {
		MoaApplication app = MoaApplication.getInstance();
		Intent intent = new Intent(app, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
	}

	/** 登录已失效：清除登录信息后回到登录界面 */
	public void relogin() {
		clearLoginState();
		gotoLoginPage();
	}

	/**
	 * 处理票据校验的结果：服务器判定票据失效时清除登录信息，showLogin为true时回到登录界面；网络类错误保留登录信息以便重试
	 *
	 * @return 票据是否已失效
	 */
	public boolean handle(boolean showLogin, ResultCallback.CallbackResult<?> result) {
		if (result == null || !result.isError || result.errorCode != ErrorCodes.TICKET_INVALID) {
			return false;
		}
		clearLoginState();
		if (showLogin) {
			gotoLoginPage();
		}
		return true;
	}
}
