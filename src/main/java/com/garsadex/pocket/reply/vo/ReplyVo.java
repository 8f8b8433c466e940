package com.garsadex.pocket.reply.vo;

/**
 * 发出成功的回复: 本地 id 与服务器给的编号、时间
 */
public class ReplyVo {
	public int id;
	public long serverId;
	public long subSid;
	public long createdTime;
}
