package com.garsadex.pocket.notify.net;

/**
 * 服务器返回的一条通知的状态: 阅读数、回复数、状态和时间
 */
public class NotifyNetItem {
	/** 即 serverId */
	public long id;
	public long serverId;
	public int readNum;
	public int replyNum;
	/** 0 正常, 1 已撤回 */
	public int status;
	public long time;
}
