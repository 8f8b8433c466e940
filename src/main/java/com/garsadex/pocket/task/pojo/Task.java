/*
 * Serves as the task for both the server JSON in TaskNetApi and the local t_task table. Only
 * fields annotated with DatabaseField get columns. The list fields and ctrl exist only in memory;
 * their stored forms are the JSON and blob columns. The local row id comes from BaseModel as id,
 * and TaskNetApi copies it back onto tasks the server returns.
 */
package com.garsadex.pocket.task.pojo;

import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 任务（本地表 t_task）。联系人、子任务 id、附件这些列表字段不直接入库，由 TaskDaoUtils 在保存前
 * 转成 JSON / blob 列，读出后再还原。parentServerId 为 0 的是主任务。
 */
@DatabaseTable(tableName = "t_task")
public class Task extends BaseModel {

	/** 任务状态：进行中、已完成 */
	public enum TaskStatue {
		/**
		 * TaskVo parcels this enum by ordinal, so reordering the constants breaks parcels that
		 * were already written.
		 */
		TS_HANDING, TS_FINISHED
	}

	/** 修改任务时 ctrl 里列出的、这次要改的字段 */
	public enum TaskField {
		CONTENT, DEADLINE, HEAD, MEMBER, ATTR
	}

	/**
	 * 0 means the task has no server copy yet; toKnown skips such tasks.
	 */
	@DatabaseField(columnName = "server_id", index = true)
	public long serverId;

	@DatabaseField(columnName = "is_delete")
	public IsDelete isDelete = IsDelete.NO;

	@DatabaseField(columnName = "own_id")
	public long ownId;

	@DatabaseField(columnName = "client_id")
	public long clientId;

	@DatabaseField(columnName = "created_time")
	public long createTime;

	@DatabaseField(columnName = "parent_serverid")
	public long parentServerId;

	@DatabaseField(columnName = "group_id")
	public long groupId;

	/**
	 * Sent in the known pairs so the server can return only the tasks that changed.
	 */
	@DatabaseField(columnName = "version")
	public int version;

	@DatabaseField(columnName = "f_task_content")
	public String taskContent;

	@DatabaseField(columnName = "f_task_dead_time")
	public long deadTime;

	@DatabaseField(columnName = "f_task_status")
	public TaskStatue taskStatue = TaskStatue.TS_HANDING;

	@DatabaseField(columnName = "f_task_finish_id")
	public long finishId;

	@DatabaseField(columnName = "f_task_finish_time")
	public long finishTime;

	/**
	 * Stored form of createPerson, with headPersonJson and memberPersonJson below doing the same
	 * for the two contact lists.
	 */
	@DatabaseField(columnName = "create_person")
	public String createPersonJson;

	@DatabaseField(columnName = "head_persons")
	public String headPersonJson;

	@DatabaseField(columnName = "member_persons")
	public String memberPersonJson;

	/** 子任务的 serverId 列表（ObjectSerializer） */
	@DatabaseField(columnName = "child_ids", dataType = DataType.BYTE_ARRAY)
	public byte[] blob;

	@DatabaseField(columnName = "attachments")
	public String jsonAttachments;

	@DatabaseField(columnName = "files")
	public String jsonFiles;

	/** 创建人 */
	public SimpleContact createPerson;

	/** 负责人 */
	public List<SimpleContact> headContacts;

	/** 相关人 */
	public List<SimpleContact> memberContacts;

	public List<Long> childTaskIds;

	public List<Attachment> attachments;

	public List<Attachment> files;

	/** 修改时要改的字段名（TaskField 的 name，空格分隔），只随请求发送 */
	public String ctrl;

	public void setOwnId(long ownId) {
		this.ownId = ownId;
	}

	/**
	 * Prints local id, serverId, parent and status, for example Task[3/1001 parent=0 TS_HANDING].
	 */
	@Override
	public String toString() {
		return "Task[" + id + "/" + serverId + " parent=" + parentServerId + " " + taskStatue + "]";
	}
}
