/*
 * Wraps one outgoing group message so the shared send and resend handling can reach it through
 * getMessage.
 */
package com.garsadex.pocket.IM.net;

import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;

/**
 * 发送一条群消息的请求
 */
public class GroupMsgRequest extends AbstractMessageHolder {
	public IMGroupChatMessage message;

	@Override
	public IMGroupChatMessage getMessage() {
		return message;
	}
}
