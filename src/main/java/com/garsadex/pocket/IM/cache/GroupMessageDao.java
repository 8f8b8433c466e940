package com.garsadex.pocket.IM.cache;

import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * 群聊消息的本地存储
 */
public interface GroupMessageDao {

	/** 群内服务器消息id的最大值，没有消息时为0 */
	long queryMaxServerId(long groupServerId) throws SQLException;

	/** 所有群中最新的服务器消息id */
	long queryLatestServerId() throws SQLException;

	/** 所有群中最新消息的时间，没有消息时为0 */
	long queryLatestCreatedTime() throws SQLException;

	List<IMGroupChatMessage> queryAllMessages() throws SQLException;

	/** 群的未读消息数 */
	long getUnreadCount(long groupServerId) throws SQLException;

	/** 清零这些群的未读计数，返回清零的消息数 */
	int deleteGroups(Set<Long> groupServerIds) throws SQLException;
}
