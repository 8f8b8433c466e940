/*
 * Reuses the edit-step form when the change comes from a workflow task. Instead of saving, it
 * forwards the task id and the rebuilt step to the submit screen.
 */
package com.garsadex.pocket.expenses.activity.manager;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;

/**
 * 从审批详情修改报销审批步骤的申请（流程类型 20）：表单同 EditExpensesAddStepActivity，填好 "data" 中原来的步骤；
 * 完成后不直接保存，而是带着任务id（extra_workflow_task_id）交给 SubmitApprovalStepActivity 重新提交审批。
 */
public class WorkFlowEditExpensesAddStepActivity extends EditExpensesAddStepActivity {

    @Override
    public void onSubmit() {
        ApprovalStepVo old = getIntent().getParcelableExtra("data");
        Intent intent = new Intent(this, SubmitApprovalStepActivity.class);
        intent.putExtra("extra_workflow_task_id", getIntent().getStringExtra("extra_workflow_task_id"));
        // The member is copied from the original step in "data", not from the form's selection.
        // When that extra is missing, null is passed.
        intent.putExtra("data", buildApprovalStepVo(old == null ? null : old.member));
        intent.putExtra("data_admin_name", getString(R.string.admin));
        startActivity(intent);
        finish();
    }
}
