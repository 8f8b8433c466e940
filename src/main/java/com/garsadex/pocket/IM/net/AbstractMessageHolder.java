package com.garsadex.pocket.IM.net;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

/**
 * 一条待发送（或重发）的消息：单聊的ImMessageHolder和群聊的GroupMsgRequest共同的部分
 */
public abstract class AbstractMessageHolder {
	/** 本地请求序号 */
	public long inMsgId;
	/** 加入重发队列的时间 */
	public long timestamp;

	/** 要发送的消息 */
	public abstract IMBaseChatMessage getMessage();
}
