/*
 * Wraps one outgoing one-to-one message for the shared send and resend handling, and keeps the
 * image details of a picture message as JSON.
 */
package com.garsadex.pocket.IM.net;

import com.garsadex.pocket.IM.pojo.IMUserChatMessage;

/**
 * 一条待发送的单聊消息
 */
public class ImMessageHolder extends AbstractMessageHolder {
	public IMUserChatMessage message;
	/** 图片消息的图片信息(JSON) */
	public String imageInfo;

	@Override
	public IMUserChatMessage getMessage() {
		return message;
	}
}
