/*
 * The chat screen's side of a send: ImSender, BaseResendTask and MessageForwarder translate
 * ImStateCallback events into these calls, and onMessageSaveFailed comes only from ImSender.
 */
package com.garsadex.pocket.IM.activity.refact.sender;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

/**
 * 聊天界面关心的发送事件：消息更新（如上传进度）、开始发送、发送成功、发送失败、本地保存失败
 */
public interface SendCallback {

	void onMessageUpdate(IMBaseChatMessage message);

	void onMessageStartSend(IMBaseChatMessage message);

	void onMessageSendSuccess(IMBaseChatMessage message);

	void onMessageSendFailed(IMBaseChatMessage message);

	void onMessageSaveFailed(IMBaseChatMessage message);
}
