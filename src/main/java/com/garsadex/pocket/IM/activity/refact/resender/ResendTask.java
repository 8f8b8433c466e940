/*
 * Chains resends one at a time. When a send ends, whatever its status, the task clears the
 * resender's running record and then asks it to start the next send.
 */
package com.garsadex.pocket.IM.activity.refact.resender;

import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.common.pojo.SendStatus;

/**
 * 逐条重发的任务：结束后让 {@link MessageAutoResender} 接着发下一条
 */
public class ResendTask extends BaseResendTask {

	public ResendTask(Object request, SendCallback listener) {
		super(request, listener);
	}

	@Override
	protected void onFinished(SendStatus status) {
		// A cancelled task returns without clearing the running record or starting the next send.
		if (cancelled) {
			return;
		}
		MessageAutoResender resender = MessageAutoResender.getInstance();
		resender.clearRunning();
		resender.resendNext();
	}
}
