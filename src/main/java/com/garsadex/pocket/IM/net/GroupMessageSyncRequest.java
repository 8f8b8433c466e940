/*
 * Parameters for syncing one group's messages: the group id, a message count, an optional starting
 * message id and the sync type.
 */
package com.garsadex.pocket.IM.net;

import com.garsadex.pocket.protobuf.PB_ImSyncGroupType;

/**
 * 同步一个群的消息
 */
public class GroupMessageSyncRequest {
	public Long did;
	public Long pid;
	public long gid;
	public int count;
	/** 起始消息id，null表示不指定 */
	public Long inMsgId;
	public PB_ImSyncGroupType type;
}
