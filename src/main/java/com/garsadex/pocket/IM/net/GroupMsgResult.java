/*
 * A single-field result; msgId stays 0 unless the reply sets it.
 */
package com.garsadex.pocket.IM.net;

/**
 * 群消息发送成功后服务器分配的消息id
 */
public class GroupMsgResult {
	public long msgId;
}
