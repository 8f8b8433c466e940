/*
 * A resend task that, once its send ends with any status, removes its private-chat request from
 * the resender's set of WIFI tasks.
 */
package com.garsadex.pocket.IM.activity.refact.resender;

import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.common.pojo.SendStatus;

/**
 * WIFI 下与其他任务一起发送的重发任务：结束后从正在发送的集合中移除
 */
public class WifiResendTask extends BaseResendTask {

	public WifiResendTask(Object request, SendCallback listener) {
		super(request, listener);
	}

	@Override
	protected void onFinished(SendStatus status) {
		// Group requests are not removed here, and neither a cancel nor the status changes this
		// step.
		if (request instanceof ImMessageHolder) {
			MessageAutoResender.getInstance().removeWifiTask((ImMessageHolder) request);
		}
	}
}
