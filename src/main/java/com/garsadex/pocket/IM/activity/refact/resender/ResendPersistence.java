package com.garsadex.pocket.IM.activity.refact.resender;

/**
 * 需要自动重发的消息的持久化记录（个人配置 RESEND_MESSAGE 中的 JSON）：msgType 1 为单聊，2 为群聊，
 * msgId 为消息的本地id
 */
public class ResendPersistence {

	public int msgType;

	public int msgId;
}
