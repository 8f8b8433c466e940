/*
 * Builds a conversation list item from a group chat message by handing each call to a new
 * ImListVoConverter.
 */
package com.garsadex.pocket.IM.activity;

import com.garsadex.pocket.IM.activity.discuss.ImListVoConverter;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;

/**
 * 讨论组(任务相关群)消息的列表项：带讨论类型和未读数
 */
public class ImListLoader {

	public ImListVO load(IMGroupChatMessage message) {
		return new ImListVoConverter().convert(message);
	}
}
