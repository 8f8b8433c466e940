/*
 * ORMLite entity for the local note table. NoteService reads and writes it, matching server copies
 * by server_id and listing by gid.
 */
package com.garsadex.pocket.notepad.pojo;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 记事(本地表 note)。gid 为它所属的会话(群组)编号; 图片为附件 JSON, 一行一个。
 */
@DatabaseTable(tableName = "note")
public class Note {

	/**
	 * 0 before the first insert; ORMLite's createOrUpdate treats 0 as a new row and fills in the
	 * generated id.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;

	/**
	 * Stays 0 until the server accepts the note.
	 */
	@DatabaseField(columnName = "server_id", index = true)
	public long serverId;

	@DatabaseField(columnName = "gid", index = true)
	public long gid;

	@DatabaseField(columnName = "content")
	public String content;

	@DatabaseField(columnName = "location")
	public String location;

	@DatabaseField(columnName = "picture_jsons")
	public String pictureJsons;

	@DatabaseField(columnName = "created_by")
	public String createdBy;

	@DatabaseField(columnName = "created_time")
	public long createdTime;

	@DatabaseField(columnName = "send_status")
	public SendStatus sendStatus;

	public int getId() {
		return id;
	}
}
