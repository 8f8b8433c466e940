/*
 * Turns Tasks into list rows through the two convert methods. Missing contact lists become empty
 * lists, so the avatar choice can test isEmpty. Equality and hash use only serverId, so a reloaded
 * row replaces or matches the row already shown for the same task.
 */
package com.garsadex.pocket.task.vo;

import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务列表的一行：内容、头像联系人（第一个负责人，没有时是创建人）、截止时间、子任务数和状态。
 * 两行的 serverId 相同即为同一任务。
 */
public class TaskVoConverter {

	public int id;
	public long serverId;
	public String content;
	public SimpleContact contact;
	public long deadline;
	public long finishTime;
	public int subTaskCount;
	public int version;
	public Task.TaskStatue status;
	/** 负责人 */
	public List<SimpleContact> principals;
	/** 相关人 */
	public List<SimpleContact> participants;
	/** 创建人 */
	public SimpleContact creator;

	@Override
	public boolean equals(Object o) {
		return o instanceof TaskVoConverter && ((TaskVoConverter) o).serverId == serverId;
	}

	@Override
	public int hashCode() {
		return (int) (serverId ^ (serverId >>> 32));
	}

	/** null 任务得到 null */
	public static TaskVoConverter convert(Task task) {
		if (task == null) {
			return null;
		}
		TaskVoConverter vo = new TaskVoConverter();
		vo.id = task.id;
		vo.serverId = task.serverId;
		vo.content = task.taskContent;
		vo.deadline = task.deadTime;
		vo.finishTime = task.finishTime;
		vo.version = task.version;
		vo.status = task.taskStatue;
		// A null childTaskIds counts as 0 subtasks.
		vo.subTaskCount = task.childTaskIds == null ? 0 : task.childTaskIds.size();
		// Unlike TaskVo, a Task list that is present is reused here, not copied.
		vo.principals = task.headContacts == null ? new ArrayList<SimpleContact>() : task.headContacts;
		vo.participants = task.memberContacts == null ? new ArrayList<SimpleContact>() : task.memberContacts;
		vo.creator = task.createPerson;
		// Principals [A, B] give A; with no principals the creator is used, and that creator may
		// be null.
		vo.contact = vo.principals.isEmpty() ? task.createPerson : vo.principals.get(0);
		return vo;
	}

	/** 跳过 null 任务；null 列表得到空列表 */
	public static List<TaskVoConverter> convert(List<Task> tasks) {
		List<TaskVoConverter> list = new ArrayList<TaskVoConverter>();
		if (tasks != null) {
			for (Task t : tasks) {
				if (t != null) {
					list.add(convert(t));
				}
			}
		}
		return list;
	}
}
