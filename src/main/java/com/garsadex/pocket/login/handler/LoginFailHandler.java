/*
 * Handles a lost or ended login. clearLoginState wipes the saved ticket and the previous user's
 * in-memory caches, and gotoLoginPage restarts the task at LoginActivity. logout, needRelogin and
 * relogin combine these two with server calls. handle is shared by relogin and VerifyActivity to
 * tell an invalid ticket, which is wiped, from other errors, which keep the ticket for a retry.
 * relogin returns a CountDownLatch so that a caller waiting to send can block until verification
 * has an outcome.
 */
package com.garsadex.pocket.login.handler;

import android.content.Intent;
import android.util.Log;

import com.garsadex.pocket.IM.activity.refact.resender.MessageAutoResender;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.login.protocol.LoginProtobufNet;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.login.protocol.VerifyResult;
import com.garsadex.pocket.login.request.TicketVerifyRequest;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.sync.service.SyncManager;
import com.garsadex.pocket.utils.ImRefresher;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * 登录失效处理：注销、清除本地登录信息并回到登录界面
 */
public class LoginFailHandler {

	/**
	 * 向服务器注销，在调用线程上同步执行：先清除推送登记，注销请求返回后（无论成败）清除本地登录信息，再把结果交给callback
	 */
	public void logout(final ResultCallback callback) {
		// Push registration is cleared before the server request, whatever the request's outcome.
		PushApi.onLogout();
		ResultCallback clearing = new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// This runs for both success and error results, so the local state is always
				// cleared before the caller hears the result.
				clearLoginState();
				callback.onResult(result);
			}
		};
		try {
			LoginProtobufNet.logout(clearing);
		} catch (IOException e) {
			Log.w("LoginFailHandler", "logout failed", e);
			// A failure to send is routed through clearing as well, so the local login is wiped
			// even when the server was never reached.
			CallbackUtils.exceptionCallback(clearing);
		}
	}

	/** 清除保存的票据和当前用户, 以及内存中上个用户的同事圈首页、增值服务开通状态和待自动重发的消息(本地库按用户分开) */
	public void clearLoginState() {
		ServerClock.clearLogin();
		MoaApplication.getInstance().setCurrentContact(null);
		MomentService.clearCache();
		StoreService.cache.clear();
		MessageAutoResender.getInstance().stopAll();
	}

	/** 打开登录界面并关闭其余界面 */
	public void gotoLoginPage() {
		MoaApplication app = MoaApplication.getInstance();
		Intent intent = new Intent(app, LoginActivity.class);
		// NEW_TASK is needed because the application context is not an Activity. CLEAR_TASK
		// removes every screen already in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		app.startActivity(intent);
	}

	/**
	 * 界面要用登录时先检查：有保存的票据时返回true；没有时清除登录信息、回到登录界面并返回false
	 */
	public boolean needRelogin() {
		byte[] ticket = ServerClock.getTicket();
		// An empty array is treated the same as no ticket.
		if (ticket != null && ticket.length > 0) {
			return true;
		}
		clearLoginState();
		gotoLoginPage();
		return false;
	}

	/**
	 * 重新登录：有保存的票据时向服务器重新校验（连接恢复后由SyncManager调用），校验成功则更新票据并补取离线期间的消息（及登录后没能同步的通讯录），
	 * 服务器判定票据失效时清除登录信息并回到登录界面，网络类错误保留票据等下次重试；没有票据时直接回到登录界面
	 *
	 * @return 校验有了结果（成败都算）时放开，供等着它发请求的 ConnectManager.send 等待
	 */
	public CountDownLatch relogin() {
		final byte[] ticket = ServerClock.getTicket();
		if (ticket == null || ticket.length == 0) {
			clearLoginState();
			gotoLoginPage();
			// A latch with count 0 lets await return at once, because there is nothing to wait
			// for.
			return new CountDownLatch(0);
		}
		final CountDownLatch done = new CountDownLatch(1);
		new TicketVerifyRequest().verify(MoaApplication.getInstance().getCurrentUserId(), ticket, false,
		        new ResultCallback() {

			        @Override
			        public <T> void onResult(CallbackResult<T> result) {
				        // 校验期间已注销或换了帐号时旧票据的结果作废：不再写回，也不注销现在的登录
				        if (!Arrays.equals(ticket, ServerClock.getTicket())) {
					        done.countDown();
					        return;
				        }
				        if (result.isError) {
					        // handle wipes the login and opens the login screen only for
					        // TICKET_INVALID. Other errors, such as network failures, keep the
					        // ticket for the next attempt.
					        handle(true, result);
					        done.countDown();
					        return;
				        }
				        VerifyResult verifyResult = (VerifyResult) result.data;
				        // If the server returned no new ticket, nothing is saved, and waiters are
				        // released by the countDown at the end.
				        if (verifyResult != null && verifyResult.ticket != null) {
					        ServerClock.saveLogin(verifyResult.ticket, verifyResult.accountId, verifyResult.deviceId, null);
					        // Waiters are released before the message catch-up and the address
					        // book sync, so a slow sync does not hold up pending sends.
					        done.countDown();
					        SyncManager.getInstance().onVerified();
					        // 登录后的通讯录同步没能完成(如网络中断)时在这里补上：消息列表和“我”页要用当前用户的名片
					        if (StructureService.syncForOwnCard()) {
						        ImRefresher.refreshAll();
					        }
				        }
				        // On the success path the count is already 0 here, and a further countDown
				        // has no effect. This call releases waiters when no ticket came back.
				        done.countDown();
			        }
		        });
		return done;
	}

	/**
	 * 处理票据校验的结果：服务器判定票据失效时清除登录信息，showLogin为true时回到登录界面；网络类错误保留登录信息以便重试
	 *
	 * @return 票据是否已失效
	 */
	public boolean handle(boolean showLogin, ResultCallback.CallbackResult<?> result) {
		// Returns false for a null result, a success or any error code other than TICKET_INVALID,
		// leaving the login untouched.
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
