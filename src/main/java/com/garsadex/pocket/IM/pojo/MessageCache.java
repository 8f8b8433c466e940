/*
 * One row per conversation in the message list. It holds the conversation's name and labels, a
 * summary of the latest message with its sender, send status and time, the draft text and the
 * unread count. serverId alone does not identify a row, because a contact and a group are told
 * apart by userChat.
 */
package com.garsadex.pocket.IM.pojo;

import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 消息列表中一个会话的缓存(本地表 t_im_message_cache)：最新消息摘要、草稿、未读数
 */
@DatabaseTable(tableName = "t_im_message_cache")
public class MessageCache {

	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	/** 会话对方(联系人或群)的serverId */
	@DatabaseField(columnName = "server_id", index = true)
	public long serverId;

	@DatabaseField(columnName = "im_type")
	public ImType imType;

	/** 单聊会话(与群会话的serverId分开) */
	@DatabaseField(columnName = "user_chat")
	public boolean userChat;

	@DatabaseField(columnName = "name")
	public String name;

	/** 头像标签 */
	@DatabaseField(columnName = "labels")
	public String labels;

	@DatabaseField(columnName = "latest_content")
	public String latestContent;

	@DatabaseField(columnName = "latest_message_from_name")
	public String latestMessageFromName;

	@DatabaseField(columnName = "latest_message_sid")
	public long latestMessageSId;

	@DatabaseField(columnName = "send_status")
	public SendStatus sendStatus;

	@DatabaseField(columnName = "created_time")
	public long createdTime;

	@DatabaseField(columnName = "is_read")
	public boolean read;

	@DatabaseField(columnName = "draft_content")
	public String draftContent;

	@DatabaseField(columnName = "unread_count")
	public int unreadCount;

	/** 用户从列表中移除了该会话，有更新的消息时重新显示 */
	@DatabaseField(columnName = "removed")
	public boolean removed;
}
