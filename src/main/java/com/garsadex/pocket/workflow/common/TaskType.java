/*
 * Task kinds stored per row and filtered on by WorkflowDbHelper's taskType queries.
 */
package com.garsadex.pocket.workflow.common;

/**
 * 流程任务类型：待我审批、我发起的、抄送给我的
 */
public enum TaskType {
    todo, submit, copyto
}
