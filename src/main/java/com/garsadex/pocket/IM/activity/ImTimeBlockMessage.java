/*
 * A separator row that carries only a time and a sort key. Identity-based equals and hashCode keep
 * two separators with the same time distinct in lists and sets.
 */
package com.garsadex.pocket.IM.activity;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

/**
 * 聊天列表中的时间分隔行：只用于显示，不入库、不发送
 */
public class ImTimeBlockMessage extends IMBaseChatMessage {

	/** 与下一条消息相隔超过这个时间（毫秒）才插入时间行 */
	public static final long BLOCK_INTERVAL = 5 * 60 * 1000L;

	public ImTimeBlockMessage(long createdTime, long orderBy) {
		this.createdTime = createdTime;
		this.orderBy = orderBy;
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
