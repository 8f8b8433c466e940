/*
 * Plain result holder for workflow calls: the success flag, a message and a transport error code.
 */
package com.garsadex.pocket.workflow.entity.response;

/**
 * 流程接口的通用返回：{"success":true|false,"msg":...}；errorCode 为传输层错误码
 */
public class BaseWorkflowResp {
    public boolean success;

    public String msg;

    public int errorCode;
}
