package com.garsadex.pocket.expenses.vo;

/**
 * 公司的报销审批设置
 */
public class ApprovalConfigVo {
    /** 审批步骤：审批人与出纳 */
    public ApprovalStepVo approvalSteps;
}
