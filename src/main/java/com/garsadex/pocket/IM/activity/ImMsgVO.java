/*
 * Records a conversation position as its type, peer serverId and latest message id. equals and
 * hashCode ignore msgServerId, so entries that differ only in message id count as the same
 * conversation.
 */
package com.garsadex.pocket.IM.activity;

/**
 * 移除会话时记录的会话位置(保存在消息列表文件中)：会话类型、对方serverId和当时最新的消息id
 */
public class ImMsgVO {
	public ImListVO.ImType imType;
	public long serverId;
	public long msgServerId;

	/** 同一会话：类型和对方serverId相同 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ImMsgVO)) {
			return false;
		}
		ImMsgVO other = (ImMsgVO) o;
		return imType == other.imType && serverId == other.serverId;
	}

	@Override
	public int hashCode() {
		return (int) (serverId ^ (serverId >>> 32)) * 31 + (imType == null ? 0 : imType.ordinal());
	}
}
