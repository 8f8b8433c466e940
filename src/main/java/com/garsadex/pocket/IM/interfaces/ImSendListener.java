package com.garsadex.pocket.IM.interfaces;

/**
 * 消息发送结束：localId 为本地id，status 为 SendStatus 的序号
 */
public interface ImSendListener {

	void onSent(long localId, int status);
}
