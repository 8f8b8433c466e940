package com.garsadex.pocket.IM.cache;

import com.garsadex.pocket.IM.pojo.IMUserChatMessage;

import java.sql.SQLException;

/**
 * 单聊消息的本地存储
 */
public interface ImDao {

	int save(IMUserChatMessage message) throws SQLException;

	int markAllRead(long contactServerId) throws SQLException;

	int markReadById(long msgServerId, long contactServerId) throws SQLException;
}
