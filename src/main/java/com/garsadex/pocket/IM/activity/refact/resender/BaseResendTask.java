/*
 * Runs one resend on whatever thread executes it. The request's type picks the private-chat
 * MessageSender or the GroupMessageSender. A fresh ListenerEvents relays that sender's events to
 * the listener read at event time. The final status goes to the subclass's onFinished. cancelled
 * is volatile, so a cancel set on another thread is seen both before sending starts and on each
 * relayed event.
 */
package com.garsadex.pocket.IM.activity.refact.resender;

import com.garsadex.pocket.IM.activity.refact.sender.GroupMessageSender;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.MessageSender;
import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.net.AbstractMessageHolder;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.common.pojo.SendStatus;

/**
 * 一条消息的重发：request 为 ImMessageHolder（单聊）或 GroupMsgRequest（群聊）。发送的事件只在聊天界面
 * 正显示这条消息的会话时交给 listener；发送结束后调用 {@link #onFinished(SendStatus)}
 */
public abstract class BaseResendTask implements Runnable {

	public Object request;
	public SendCallback listener;
	/**
	 * Checked before sending starts and again on every event. A cancel after the start does not
	 * stop the send; it only silences the events, and onFinished still runs.
	 */
	public volatile boolean cancelled;

	public BaseResendTask(Object request, SendCallback listener) {
		this.request = request;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (cancelled) {
			return;
		}
		SendStatus status;
		if (request instanceof ImMessageHolder) {
			status = new MessageSender().send((ImMessageHolder) request, new ListenerEvents());
		} else if (request instanceof GroupMsgRequest) {
			status = new GroupMessageSender().send((GroupMsgRequest) request, new ListenerEvents());
		} else {
			// Any other request type ends at once as a failure, but onFinished is still called so
			// the subclass's cleanup runs.
			status = SendStatus.FAILURE;
		}
		onFinished(status);
	}

	/**
	 * 发送结束（成功或失败）
	 */
	protected abstract void onFinished(SendStatus status);

	private IMBaseChatMessage message() {
		// Non-null only for AbstractMessageHolder requests; equals and hashCode key on this
		// message.
		return request instanceof AbstractMessageHolder ? ((AbstractMessageHolder) request).getMessage() : null;
	}

	/**
	 * 重发同一条消息的任务视为同一个，再次加入时不重复排队
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		IMBaseChatMessage message = message();
		// Tasks of any subclass that resend the same message are equal. A task without a message
		// equals only itself, and its hashCode falls back to 0.
		return o instanceof BaseResendTask && message != null && message.equals(((BaseResendTask) o).message());
	}

	@Override
	public int hashCode() {
		IMBaseChatMessage message = message();
		return message != null ? message.hashCode() : 0;
	}

	/**
	 * 把发送事件交给当时绑定的监听器
	 */
	private class ListenerEvents implements ImStateCallback {

		private SendCallback target(IMBaseChatMessage message) {
			SendCallback l = listener;
			// listener is read once into a local, so a concurrent rebind cannot change it between
			// the check and the call. Events are dropped while there is no listener, after a
			// cancel, or when MessageAutoResender.checkIfCallback rejects the message.
			if (l == null || cancelled || !MessageAutoResender.getInstance().checkIfCallback(message)) {
				return null;
			}
			return l;
		}

		@Override
		public void onStart(IMBaseChatMessage message) {
			SendCallback l = target(message);
			if (l != null) {
				l.onMessageStartSend(message);
			}
		}

		@Override
		public void onProgress(IMBaseChatMessage message) {
			SendCallback l = target(message);
			if (l != null) {
				l.onMessageUpdate(message);
			}
		}

		@Override
		public void onSendSuccess(IMBaseChatMessage message) {
			SendCallback l = target(message);
			if (l != null) {
				l.onMessageSendSuccess(message);
			}
		}

		@Override
		public void onSendFailed(IMBaseChatMessage message) {
			SendCallback l = target(message);
			if (l != null) {
				l.onMessageSendFailed(message);
			}
		}

		@Override
		public void onCancel(IMBaseChatMessage message) {
			// A cancel is shown as a plain message update, not as a failure.
			SendCallback l = target(message);
			if (l != null) {
				l.onMessageUpdate(message);
			}
		}
	}
}
