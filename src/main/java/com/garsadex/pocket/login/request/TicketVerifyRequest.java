/*
 * Fills a VerifyRequest with the given account id and ticket, plus the app's company id as the
 * deviceId. It then passes the request to VerifyProtoNet.verifyAsync. LoginFailHandler.relogin
 * calls this with checkNetwork false.
 */
package com.garsadex.pocket.login.request;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.login.protocol.VerifyProtoNet;
import com.garsadex.pocket.login.protocol.VerifyRequest;

/**
 * 用保存的票据重新验证当前帐号（连接断开后、或内存中没有已验证的票据时）
 */
public class TicketVerifyRequest {

	/**
	 * 异步验证，结果在后台线程回调
	 * 
	 * @param pid
	 *            当前用户
	 * @param ticket
	 *            登录时保存的票据
	 * @param checkNetwork
	 *            为 true 时先检查连接状态，离线则直接回调连接错误
	 */
	public void verify(long pid, byte[] ticket, boolean checkNetwork, ResultCallback callback) {
		VerifyRequest request = new VerifyRequest();
		request.accountId = pid;
		request.deviceId = MoaApplication.getInstance().getCompanyId();
		request.ticket = ticket;
		VerifyProtoNet.verifyAsync(request, checkNetwork, callback);
	}
}
