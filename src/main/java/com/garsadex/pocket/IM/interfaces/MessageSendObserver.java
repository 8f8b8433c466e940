package com.garsadex.pocket.IM.interfaces;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

/**
 * 消息发送状态变化的观察者
 */
public interface MessageSendObserver {

	void OnMsgSendCallback(IMBaseChatMessage message);
}
