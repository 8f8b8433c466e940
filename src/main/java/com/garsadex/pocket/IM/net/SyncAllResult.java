/*
 * Result of a full sync, with one-to-one and group messages in two separate lists; both lists stay
 * null until filled.
 */
package com.garsadex.pocket.IM.net;

import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;

import java.util.List;

/**
 * 全量同步返回的单聊和群聊消息
 */
public class SyncAllResult {
	public List<IMUserChatMessage> userMessages;
	public List<IMGroupChatMessage> groupMessages;
}
