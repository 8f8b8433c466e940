/*
 * Queues private-chat sends onto one static single-thread executor shared by every ImSender, so
 * messages go out one after another in submit order, each through MessageSender.send. The three
 * entry points differ only in how results come back: a final local id and status, raw
 * ImStateCallback events, or SendCallback events with failed sends also handed to
 * MessageAutoResender.
 */
package com.garsadex.pocket.IM.activity.refact.sender;

import com.garsadex.pocket.IM.activity.refact.resender.MessageAutoResender;
import com.garsadex.pocket.IM.interfaces.ImSendListener;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.common.pojo.SendStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台发送单聊消息：所有消息排在同一个线程上依次发送（保持先后顺序），发送由
 * {@link MessageSender} 完成，结果交给调用方给出的监听者
 */
public class ImSender {

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * 发送，结束时告知本地id与最终状态
	 */
	public void send(final ImMessageHolder holder, final ImSendListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				SendStatus status = new MessageSender().send(holder, null);
				if (listener != null) {
					// The local id is 0 when there is no holder or message, and the status is
					// passed as its enum ordinal.
					long localId = holder != null && holder.message != null ? holder.message.id : 0;
					listener.onSent(localId, status.ordinal());
				}
			}
		});
	}

	public void sendMessage(final ImMessageHolder holder, final ImStateCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				new MessageSender().send(holder, callback);
			}
		});
	}

	/**
	 * 发送，事件按聊天界面的 {@link SendCallback} 告知；本地保存失败时只告知 onMessageSaveFailed，发送失败的交给自动重发
	 */
	public void sendMessage(final ImMessageHolder holder, final SendCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				new MessageSender().send(holder, callback == null ? null : new ImStateCallback() {
					@Override
					public void onStart(IMBaseChatMessage message) {
						callback.onMessageStartSend(message);
					}

					@Override
					public void onProgress(IMBaseChatMessage message) {
						callback.onMessageUpdate(message);
					}

					@Override
					public void onSendSuccess(IMBaseChatMessage message) {
						callback.onMessageSendSuccess(message);
					}

					@Override
					public void onSendFailed(IMBaseChatMessage message) {
						callback.onMessageSendFailed(message);
						// Every failed send on this path is also queued for automatic resending
						// with the same callback.
						MessageAutoResender.getInstance().addFailedMessage(message, callback);
					}

					@Override
					public void onCancel(IMBaseChatMessage message) {
						// A cancel is shown as an update, not as a failure.
						callback.onMessageUpdate(message);
					}
				});
				// When the first save fails, MessageSender returns before onStart, so this is the
				// only event the callback sees; a local id that is still not positive after send
				// marks that case.
				if (callback != null && holder != null && holder.message != null && holder.message.id <= 0) {
					callback.onMessageSaveFailed(holder.message);
				}
			}
		});
	}
}
