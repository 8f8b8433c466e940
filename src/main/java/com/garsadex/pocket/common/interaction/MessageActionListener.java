package com.garsadex.pocket.common.interaction;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

/**
 * 聊天消息上的操作：语音已读、重发、听筒/扬声器切换。
 */
public interface MessageActionListener {

	/** 语音消息播放后标记已读 */
	void onVoiceRead(IMBaseChatMessage message);

	/** 点击重发 */
	void onResendClick(Object message);

	/** 切换播放模式（听筒/扬声器） */
	void onAudioModeChanged();

	/** 听筒模式改变 */
	void onEarpieceModeChanged(boolean earpiece);
}
