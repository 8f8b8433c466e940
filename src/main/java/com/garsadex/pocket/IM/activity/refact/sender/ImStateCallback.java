/*
 * Events for one message's send, fired on the sender's calling thread; MessageSender fires
 * onProgress only just before uploading a picture or file.
 */
package com.garsadex.pocket.IM.activity.refact.sender;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

/**
 * 一条消息的发送过程：开始、进度（上传附件时）、成功、失败、取消
 */
public interface ImStateCallback {

	void onStart(IMBaseChatMessage message);

	void onProgress(IMBaseChatMessage message);

	void onSendSuccess(IMBaseChatMessage message);

	void onSendFailed(IMBaseChatMessage message);

	void onCancel(IMBaseChatMessage message);
}
