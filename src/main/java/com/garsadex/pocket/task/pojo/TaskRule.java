/*
 * Holds the creation rule as a bare int, which saveRule sends unchanged.
 */
package com.garsadex.pocket.task.pojo;

import java.io.Serializable;

/**
 * 任务创建规则（公司的管理员设置）：0 任务的成员都可以创建它的子任务，1 只有它的创建人和负责人可以。
 */
public class TaskRule implements Serializable {

	private static final long serialVersionUID = 1L;

	public int taskRule;
}
