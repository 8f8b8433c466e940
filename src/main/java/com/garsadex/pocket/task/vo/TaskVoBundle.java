/*
 * Groups one list load as rows ready for display, split by status, plus the removed ids.
 */
package com.garsadex.pocket.task.vo;

import java.util.List;

/**
 * 任务列表一次加载的结果：未完成的、已完成的，以及服务器上已删除的任务 serverId。
 */
public class TaskVoBundle {

	public List<TaskVoConverter> unfinishedVos;
	public List<TaskVoConverter> successVos;
	public List<Long> deletedIds;
}
