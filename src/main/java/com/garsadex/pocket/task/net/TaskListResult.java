/*
 * Carries one task-list reply; TaskNetApi.queryTaskList replaces any missing list with an empty
 * one before handing it over.
 */
package com.garsadex.pocket.task.net;

import com.garsadex.pocket.task.pojo.Task;

import java.util.List;

/**
 * 任务列表查询的结果：已完成、未完成的任务和已删除的任务 serverId。
 */
public class TaskListResult {

	public List<Task> successTasks;
	public List<Task> unfinishedTasks;
	public List<Long> deletedIds;
}
