/*
 * ORMLite entity for a vote whose list fields are not columns. VoteDao copies items and myChoice
 * to and from their JSON columns.
 */
package com.garsadex.pocket.notify.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 通知里的投票(本地表 notify_vote, id 为服务器编号)。选项以 JSON 存在 json_items 列。
 */
@DatabaseTable(tableName = "notify_vote")
public class Vote {

	/**
	 * The server's id is the key (id = true, not generated), so createOrUpdate replaces a cached
	 * vote with newer data.
	 */
	@DatabaseField(id = true, columnName = "id")
	public long id;

	@DatabaseField(columnName = "subject")
	public String subject;

	@DatabaseField(columnName = "type")
	public VoteType type;

	public List<VoteItem> items;

	@DatabaseField(columnName = "json_items")
	public String jsonItems;

	/** 我投的选项(subId), 没投时为空 */
	public List<Integer> myChoice;

	@DatabaseField(columnName = "json_my_choice")
	public String jsonMyChoice;
}
