/*
 * Plain pair of contact pid and read position; unlike ReadStatusRecord, it is not Serializable.
 */
package com.garsadex.pocket.IM.vo;

/**
 * 一个单聊会话的已读位置：联系人pid和已读到的服务器消息id
 */
public class MessageSyncItem {
	public long pid;
	public long readMsgId;
}
