/*
 * Describes the next task node of a flow: whether an executor must be assigned, the next task's
 * and executor's ids and names, the task to assign, and a tip shown while choosing. Each field
 * defaults to false or empty text when the JSON leaves it out.
 */
package com.garsadex.pocket.workflow.entity;

import com.google.gson.annotations.SerializedName;

/**
 *
 * 指派任务节点信息
 * 
 */
public class NextTaskInfo {

    @SerializedName(value = "needAssign")
    public boolean needAssign = false;

    @SerializedName(value = "nextTaskID")
    public String nextTaskId = "";

    @SerializedName(value = "nextTaskName")
    public String nextTaskName = "";

    @SerializedName(value = "nextExecutorID")
    public String nextExecutorId = "";

    @SerializedName(value = "nextExecutorName")
    public String nextExecutorName = "";

    @SerializedName(value = "assignTaskID")
    public String assignTaskId = "";

    /** 选下一步执行人时的提示 */
    @SerializedName(value = "tip")
    public String tip = "";

}
