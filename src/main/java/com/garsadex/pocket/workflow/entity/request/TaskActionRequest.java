/*
 * Fields for acting on a task at a process node, on top of BaseWorkflowRequest.
 */
package com.garsadex.pocket.workflow.entity.request;

public class TaskActionRequest extends BaseWorkflowRequest {
    public Long processId;

    public Long nodeId;

    public int actionType;

    // 意见
    public String opinion;

    // 任务实例id（重新提交时带上）
    public String taskInstId;
}
