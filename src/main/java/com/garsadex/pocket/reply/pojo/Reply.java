/*
 * ORMLite entity for one reply row. Scalar fields map straight to columns. content and notifyWhom
 * have no DatabaseField and live only in memory, mirrored by the jsonContent and jsonNotifyWhom
 * columns that the DAO fills and parses. pics has no column and no JSON mirror, so it is not
 * stored with the row.
 */
package com.garsadex.pocket.reply.pojo;

import com.garsadex.pocket.common.annotation.EntityField;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 回复(评论或赞), 本地表 reply。subSid 为所属对象(如同事圈)的服务器编号, replyType 为它的模块。
 * EntityField 的序号与 CreateReplyActivity 表单的 FormField/FormMethod 序号对应。
 */
@DatabaseTable(tableName = "reply")
public class Reply {

	/** 回复所属的模块 */
	public enum ReplyType {
		MOMENT, LEGWORK, NOTIFY, TASK, WORKREPORT, SCHEDULE, COMRECORD
	}

	/** 文字评论或赞 */
	public enum ReplyKind {
		TXT, LIKE
	}

	/** 回复内容(JSON 存于 json_content 列) */
	public static class ContentJsonData {
		public String text;
		public ReplyToJsonData replyTo;
		public List<LinkJsonData> link;

		/** 回复给谁 */
		public static class ReplyToJsonData {
			public String name;
			public long sid;
		}

		/** 正文中的链接(@人等): 在 text 中的位置 */
		public static class LinkJsonData {
			public int start;
			public int end;
			public String name;
			public String url;
			public long sid;
		}
	}

	/**
	 * Generated on insert; 0 means not yet stored, which the DAO uses to choose create over
	 * update.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	/**
	 * Stays 0 until the server accepts the reply; indexed because merges look rows up by it.
	 */
	@DatabaseField(columnName = "server_id", index = true)
	public long serverId;

	@DatabaseField(columnName = "sub_sid", index = true)
	@EntityField(index = 1)
	public long subSid;

	/**
	 * Not a column; matches jsonContent only after the DAO has written or read the row.
	 */
	@EntityField(index = 2)
	public ContentJsonData content;

	@DatabaseField(columnName = "json_content")
	public String jsonContent;

	/** 要提醒的人(@) */
	@EntityField(index = 3)
	public List<Long> notifyWhom;

	@DatabaseField(columnName = "json_notify_whom")
	public String jsonNotifyWhom;

	@DatabaseField(columnName = "created_time")
	@EntityField(index = 4)
	public long createdTime;

	@DatabaseField(columnName = "created_by")
	@EntityField(index = 5)
	public String createdBy;

	@DatabaseField(columnName = "reply_type")
	@EntityField(index = 6)
	public ReplyType replyType;

	/** 所属对象的发布人 */
	@DatabaseField(columnName = "sub_uid")
	@EntityField(index = 7)
	public long subUid;

	@EntityField(index = 8)
	public List<Attachment> pics;

	/**
	 * New objects default to a text reply.
	 */
	@DatabaseField(columnName = "reply_kind")
	public ReplyKind replyKind = ReplyKind.TXT;

	@DatabaseField(columnName = "send_status")
	public SendStatus sendStatus;

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		// Leaves out content, author and times.
		return "Reply{id=" + id + ", serverId=" + serverId + ", subSid=" + subSid + ", replyType=" + replyType
				+ ", replyKind=" + replyKind + "}";
	}
}
