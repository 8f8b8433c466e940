/*
 * ORMLite entity for t_failed_request. A row is filled either by local id and operation type, or
 * by action code and ext, with the payload stored as a byte array.
 */
package com.garsadex.pocket.requestfailed.pojo;

import com.garsadex.pocket.ServerClock;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 没发出去（或服务端没处理成功）的请求，存下来等网络恢复后重发：
 * 对应的本地记录 id、请求的动作码、操作种类、序列化的请求数据。
 */
@DatabaseTable(tableName = "t_failed_request")
public class FailedRequest {

	public enum OperateDetailType {
		CREATE, MODIFY, DELETE
	}

	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	@DatabaseField(columnName = "local_id")
	public int localId;

	@DatabaseField(columnName = "action")
	public int action;

	/**
	 * Stored as the enum's ordinal, so reordering CREATE, MODIFY and DELETE would change the
	 * meaning of saved rows.
	 */
	@DatabaseField(columnName = "operate_type", dataType = DataType.ENUM_INTEGER)
	public OperateDetailType operateType;

	@DatabaseField(columnName = "ext")
	public String ext;

	@DatabaseField(columnName = "data", dataType = DataType.BYTE_ARRAY)
	public byte[] data;

	/**
	 * Stamped with server time when the object is constructed, not when the row is written.
	 */
	@DatabaseField(columnName = "created_time")
	public long createdTime = ServerClock.getServerTime();
}
