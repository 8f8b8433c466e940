/*
 * Holds one participant row from a paged task-contact query: the cursor for the next page, the
 * server summary, and a contact filled in from the local roster.
 */
package com.garsadex.pocket.task.net;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.task.pojo.SimpleContact;

/**
 * 任务的一个参与人（分页查询的一行）：摘要，以及从本地通讯录补上的联系人。
 */
public class TaskContactItem {

	/** 分页位置（下一页从它之后开始） */
	public long positionId;
	public SimpleContact simpleContact;
	public transient Contact contact;
}
