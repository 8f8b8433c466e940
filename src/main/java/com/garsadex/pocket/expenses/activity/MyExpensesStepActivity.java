/*
 * Form for creating the user's own expense approval step. It lays out the inherited step editor,
 * asks for confirmation before discarding any picks, and on submit hands the built step to
 * SubmitApprovalStepActivity along with the admin name label.
 */
package com.garsadex.pocket.expenses.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.activity.manager.BaseExpensesAddStepActivity;
import com.garsadex.pocket.expenses.activity.manager.SubmitApprovalStepActivity;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 设置我的报销审批步骤（新建）：选好审批人、出纳（及适用人员）后，交给 SubmitApprovalStepActivity 提交审批。
 */
public class MyExpensesStepActivity extends BaseExpensesAddStepActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_add_step);
        initViews();
        initTitleBar();
    }

    @Override
    public void onCancel() {
        // 已经选了人时先确认再放弃
        if (cashier != null || !getApprovalContacts().isEmpty() || !selectedMembers.isEmpty()) {
            // Any one of a picked cashier, approver or member counts as unsaved input. With none
            // of them set, the screen closes without asking.
            showExitConfirm(getString(R.string.cancel_new2));
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same confirmation as the cancel button.
        onCancel();
    }

    @Override
    public void onSubmit() {
        // Only the first selected member goes into the step. An empty selection passes null.
        Contact member = selectedMembers.isEmpty() ? null : selectedMembers.get(0);
        Intent intent = new Intent(this, SubmitApprovalStepActivity.class);
        intent.putExtra("data", buildApprovalStepVo(member));
        intent.putExtra("data_admin_name", getString(R.string.admin));
        startActivity(intent);
        // Finishing means back from the submit screen does not return to this form.
        finish();
    }
}
