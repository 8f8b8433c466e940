/*
 * Holds a task-detail reply exactly as fetchTaskDetail passes it on, with no null replacement.
 */
package com.garsadex.pocket.task.net;

import com.garsadex.pocket.task.pojo.Task;

import java.util.List;

/**
 * 任务详情：任务本身（版本没变时为 null）和相关的父/子任务。
 */
public class TaskNetResult {

	public Task task;
	public List<Task> otherTasks;
}
