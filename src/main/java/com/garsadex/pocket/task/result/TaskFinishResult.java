/*
 * Built by finishParser in TaskNetApi from the reply's status and finish fields.
 */
package com.garsadex.pocket.task.result;

import com.garsadex.pocket.task.pojo.Task;

/**
 * 完成任务（或改回进行中）的应答：新的状态、完成记录 id 和完成时间。
 */
public class TaskFinishResult {

	public Task.TaskStatue taskStatue;
	public long finishId;
	public long finishTime;
}
