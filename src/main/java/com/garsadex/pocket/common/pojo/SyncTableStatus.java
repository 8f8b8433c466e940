/*
 * ORMLite entity for table t_sync_table_status. Each row records progress for one type and itemId
 * pair in three long columns, and the sync code that uses each type decides what those columns
 * mean.
 */
package com.garsadex.pocket.common.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 一类数据（type，itemId）的同步进度：三个通用列（如已同步到的最大消息 id、时间、版本），含义由使用它的同步流程决定。
 */
@DatabaseTable(tableName = "t_sync_table_status")
public class SyncTableStatus extends BaseModel {

	/** 同步的种类（如单聊消息、某个群的消息） */
	@DatabaseField(columnName = "type")
	public int type;

	/** 种类下的对象 id（如群 id；没有时为 0） */
	@DatabaseField(columnName = "itemId")
	public long itemId;

	@DatabaseField(columnName = "column1")
	public long column1;

	@DatabaseField(columnName = "column2")
	public long column2;

	@DatabaseField(columnName = "column3")
	public long column3;
}
