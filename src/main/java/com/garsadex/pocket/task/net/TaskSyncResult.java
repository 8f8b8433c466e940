/*
 * Holds a sync reply; syncTasks makes sure neither list is null.
 */
package com.garsadex.pocket.task.net;

import com.garsadex.pocket.task.pojo.Task;

import java.util.List;

/**
 * 按 (serverId, 版本) 核对本地任务的结果：服务器上已删除的和有更新的任务。
 */
public class TaskSyncResult {

	public List<Long> deletedIds;
	public List<Task> updatedTasks;
}
