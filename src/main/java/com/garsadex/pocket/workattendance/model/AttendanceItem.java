/*
 * ORMLite row for one attendance group in the attendance_item table, keyed locally by a generated
 * id and unique by server id.
 */
package com.garsadex.pocket.workattendance.model;

import com.garsadex.pocket.roster.pojo.Group;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 一个考勤组（本地缓存）
 */
@DatabaseTable(tableName = "attendance_item")
public class AttendanceItem {

	public static final String FIELD_SERVER_ID = "server_id";

	/**
	 * Local generated key, distinct from serverId.
	 */
	@DatabaseField(generatedId = true)
	public int id;

	/**
	 * Unique, so a second row with the same server id cannot be stored.
	 */
	@DatabaseField(columnName = FIELD_SERVER_ID, unique = true)
	public long serverId;

	@DatabaseField
	public String name;

	/** PB_WaMode 的序号 */
	@DatabaseField
	public int mode;

	@DatabaseField
	public int memberCount;

	/**
	 * Stored as a raw long value.
	 */
	@DatabaseField
	public long updateTime;

	/** 存下时的设置（PB_WaItemSetReq）：管理员按它修改考勤组 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	public byte[] rule;

	/** 考勤组包含的部门（不存本地） */
	public List<Group> groups;
}
