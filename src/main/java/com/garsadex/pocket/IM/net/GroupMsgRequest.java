package com.garsadex.pocket.IM.net;

import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;

/**
 * 发送一条群消息的请求
 */
public class GroupMsgRequest {
	public IMGroupChatMessage message;
	/** 本地请求序号 */
	public long inMsgId;
	/** 加入重发队列的时间 */
	public long timestamp;
}
