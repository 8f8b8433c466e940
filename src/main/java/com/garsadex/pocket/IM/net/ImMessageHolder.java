package com.garsadex.pocket.IM.net;

import com.garsadex.pocket.IM.pojo.IMUserChatMessage;

/**
 * 一条待发送的单聊消息
 */
public class ImMessageHolder {
	public IMUserChatMessage message;
	/** 本地请求序号 */
	public long inMsgId;
	/** 加入重发队列的时间 */
	public long timestamp;
	/** 图片消息的图片信息(JSON) */
	public String imageInfo;
}
