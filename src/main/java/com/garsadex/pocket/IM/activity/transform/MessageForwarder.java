/*
 * Re-sends a forwarded message as the user's own message in the current chat. Its type and text
 * are passed to ChatMessageFactory to build a new private or group message, and its contents and
 * JSON extension are copied over. The send reports through an ImStateCallback that relays events
 * to the chat screen's SendCallback and to the MessageSendObserver. Contact forwards are queued on
 * ImSender's background thread, while group forwards block the calling thread inside
 * GroupMessageSender.
 */
package com.garsadex.pocket.IM.activity.transform;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.refact.sender.GroupMessageSender;
import com.garsadex.pocket.IM.activity.refact.sender.ImSender;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.interfaces.MessageSendObserver;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * 把转发来的消息作为自己的新消息发到当前聊天（开始发送时由聊天页加到列表末尾）
 */
public class MessageForwarder {

	/**
	 * Screen state for the target chat; forwardToContact reads only contact, and forwardToGroup
	 * reads only group.
	 */
	public static class Params {
		public BaseAdapter adapter;
		public List<IMBaseChatMessage> messages;
		public Activity activity;
		public ListView listView;
		public Contact contact;
		public Group group;
	}

	private final Params params;
	private final MessageSendObserver observer;
	private final SendCallback sendCallback;
	/**
	 * Passed on to ChatMessageFactory.createMessage, for contact forwards only.
	 */
	private final IMBaseChatMessage pending;

	public MessageForwarder(Params params, MessageSendObserver observer, SendCallback sendCallback,
			IMBaseChatMessage pending) {
		this.params = params;
		this.observer = observer;
		this.sendCallback = sendCallback;
		this.pending = pending;
	}

	public void forwardToContact(IMBaseChatMessage source) {
		IMContentType type = typeOf(source);
		ImMessageHolder holder = ChatMessageFactory.createMessage(textOf(source), params.contact, type, pending);
		copyContents(source, holder.message);
		// The ImStateCallback overload is chosen here, so a failed forward is not handed to
		// automatic resending as ImSender's SendCallback path would do.
		new ImSender().sendMessage(holder, stateCallback());
	}

	public void forwardToGroup(IMBaseChatMessage source) {
		IMContentType type = typeOf(source);
		GroupMsgRequest request = ChatMessageFactory.createGroupMessage(textOf(source), params.group, type);
		copyContents(source, request.message);
		new GroupMessageSender().send(request, stateCallback());
	}

	private static IMContentType typeOf(IMBaseChatMessage source) {
		if (source.contentType != null) {
			return source.contentType;
		}
		// Falls back to the first content's type, and to TXT when there are no contents.
		return source.contents != null && !source.contents.isEmpty() ? source.contents.get(0).contentType : IMContentType.TXT;
	}

	private static String textOf(IMBaseChatMessage source) {
		if (source.contents != null && !source.contents.isEmpty() && source.contents.get(0).text != null) {
			// The first content's text wins over txtContent; if both are missing, the text is
			// null.
			return source.contents.get(0).text;
		}
		return source.txtContent;
	}

	/** 附件（图片、文件的服务端key和本地路径）原样带过去 */
	private static void copyContents(IMBaseChatMessage source, IMBaseChatMessage target) {
		if (source.contents != null && !source.contents.isEmpty()) {
			// The list is new, but the IMChatContent objects are shared with the source, so
			// MessageSender's upload step writes keys into the source's contents too.
			target.contents = new ArrayList<IMChatContent>(source.contents);
		}
		// Copied even when null, so it replaces any value the factory set.
		target.jsonExtension = source.jsonExtension;
	}

	/**
	 * sendCallback and observer are called without null checks, so both must be set; on the
	 * contact path these calls arrive on ImSender's worker thread.
	 */
	private ImStateCallback stateCallback() {
		return new ImStateCallback() {
			@Override
			public void onStart(IMBaseChatMessage message) {
				// 新消息经onMessageUpdate加到聊天列表末尾
				sendCallback.onMessageUpdate(message);
				sendCallback.onMessageStartSend(message);
			}

			@Override
			public void onProgress(IMBaseChatMessage message) {
				sendCallback.onMessageUpdate(message);
			}

			@Override
			public void onSendSuccess(IMBaseChatMessage message) {
				sendCallback.onMessageSendSuccess(message);
				observer.OnMsgSendCallback(message);
			}

			@Override
			public void onSendFailed(IMBaseChatMessage message) {
				sendCallback.onMessageSendFailed(message);
				observer.OnMsgSendCallback(message);
			}

			@Override
			public void onCancel(IMBaseChatMessage message) {
				// A cancel is reported to the screen as a failed send.
				sendCallback.onMessageSendFailed(message);
				observer.OnMsgSendCallback(message);
			}
		};
	}
}
