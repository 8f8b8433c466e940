/*
 * ORMLite entity for one work notification in the notification table. The receiver lists
 * targetPids and targetGids have no columns of their own. NotifyDao copies them into json_targets
 * on write and back on read. getSummary and isValid derive display text and usability from the
 * stored fields.
 */
package com.garsadex.pocket.notify.pojo;

import android.text.TextUtils;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.notify.richtext.RichTextParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 工作通知(本地表 notification)。id 为本地编号, serverId 为服务器编号(未发送成功时为 0)。
 * 正文 content 为富文本(格式见 RichTextParser)。
 */
@DatabaseTable(tableName = "notification")
public class Notification {

	/**
	 * Generated by the database on create. It stays 0 until NotifyDao.insert stores the row.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	/**
	 * Indexed because NotifyDao looks up rows and merges server lists by this column.
	 */
	@DatabaseField(columnName = "server_id", index = true)
	public long serverId;

	@DatabaseField(columnName = "title")
	public String title;

	@DatabaseField(columnName = "content")
	public String content;

	@DatabaseField(columnName = "created_by")
	public String createdBy;

	@DatabaseField(columnName = "creator_name")
	public String creatorName;

	@DatabaseField(columnName = "create_time")
	public long createTime;

	/** 排序与分页用的时间: 发出(或到达)的时间 */
	@DatabaseField(columnName = "reach_time", index = true)
	public long reachTime;

	/** 截止时间, 0 为不限 */
	@DatabaseField(columnName = "expire_time")
	public long expireTime;

	/** 是否是我发出的 */
	@DatabaseField(columnName = "own")
	public boolean own;

	@DatabaseField(columnName = "send_status")
	public SendStatus sendStatus;

	/**
	 * Defaults to NO, so new rows appear in the queries that filter on is_delete.
	 */
	@DatabaseField(columnName = "is_delete")
	public IsDelete isDelete = IsDelete.NO;

	/** 已读(收到的通知) */
	@DatabaseField(columnName = "complete")
	public boolean complete;

	@DatabaseField(columnName = "favorite")
	public boolean favorite;

	@DatabaseField(columnName = "read_num")
	public int readNum;

	@DatabaseField(columnName = "reply_num")
	public int replyNum;

	/** 接收人数 */
	@DatabaseField(columnName = "target_num")
	public int targetNum;

	/** 服务器状态: 0 正常, 1 已撤回 */
	@DatabaseField(columnName = "status")
	public int status;

	/** 接收人: 联系人 id 与群组 id */
	public List<Long> targetPids;
	public List<Long> targetGids;

	/**
	 * Holds targetPids and targetGids as JSON and is overwritten by NotifyDao on every write, so
	 * change the lists, not this column.
	 */
	@DatabaseField(columnName = "json_targets")
	public String jsonTargets;

	/** 投票(Vote 的 JSON), 没有时为空 */
	@DatabaseField(columnName = "json_vote")
	public String jsonVote;

	/** 问答题目, 没有时为空 */
	@DatabaseField(columnName = "question")
	public String question;

	public long getServerId() {
		return serverId;
	}

	public String getContent() {
		return content;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public SendStatus getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(SendStatus sendStatus) {
		this.sendStatus = sendStatus;
	}

	/** 摘要: 标题, 没有标题时为正文的纯文字 */
	public String getSummary() {
		// A null or empty title falls back to the body with tags removed. For example, a body
		// holding only an image gives RichTextParser.IMAGE_TEXT.
		if (!TextUtils.isEmpty(title)) {
			return title;
		}
		return RichTextParser.toPlainText(content);
	}

	/** 有服务器编号、未删除、未撤回 */
	public boolean isValid() {
		// A row with serverId 0, IsDelete.YES or status 1 is not valid.
		return serverId > 0 && isDelete != IsDelete.YES && status == 0;
	}
}
