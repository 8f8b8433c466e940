package com.garsadex.pocket.workflow.entity;

import java.io.Serializable;

/**
 * 申请人自定义的一个审批步骤
 */
public class ApprovalStepEntity implements Serializable {
}
