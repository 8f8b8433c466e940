package com.garsadex.pocket.workflow.entity.request;

import java.io.Serializable;

/**
 * 流程接口请求参数的基类
 */
public class BaseWorkflowRequest implements Serializable {
}
