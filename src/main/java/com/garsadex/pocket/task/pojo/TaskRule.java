package com.garsadex.pocket.task.pojo;

import java.io.Serializable;

/**
 * 任务创建规则：0 所有人都可以创建任务，1 只有负责人可以创建子任务。
 */
public class TaskRule implements Serializable {

	private static final long serialVersionUID = 1L;

	public int taskRule;
}
