/*
 * Public-field holder for one task hit in search results: status uses the Task enum and
 * headContact is a roster Contact.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.task.pojo.Task;

/**
 * 任务搜索结果的一行
 */
public class SearchTaskLineVo {
	public long id;
	public String content;
	public Task.TaskStatue status;
	public Contact headContact;
	public long headAvatarParam;
}
