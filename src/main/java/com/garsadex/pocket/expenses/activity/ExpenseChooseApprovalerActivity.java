/*
 * Base screen for picking a replacement approver; subclasses pass the chosen contact to
 * replaceAndSubmit. The step setting and the expense arrive in the Intent. The replacement is
 * saved through ApprovalSubmitter, and only after that succeeds is the expense created or updated
 * through ExpenseService. Both failure paths hide the loading dialog and show the mapped error on
 * the UI thread.
 */
package com.garsadex.pocket.expenses.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.service.ApprovalConfigService;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;
import com.garsadex.pocket.expenses.service.ExpenseService;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销审批人已离职或被删除时另选一人：替换审批设置里第一个不可用的审批人（都可用时替换出纳），
 * 保存审批设置后提交报销单，成功时打开提交完成页并以 RESULT_OK 返回。
 * Intent：extra_param_approval_step_vo、extra_param_expense、extra_param_approvaler_change
 */
public abstract class ExpenseChooseApprovalerActivity extends BaseExpensesActivity {

    /** 要更换的是什么 */
    public enum ApproverChange {
        /** 报销审批步骤里的人 */
        ApprovalStep
    }

    protected ApprovalStepVo approvalStepVo;
    protected Expense expense;
    protected ApproverChange change = ApproverChange.ApprovalStep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        approvalStepVo = intent.getParcelableExtra("extra_param_approval_step_vo");
        expense = intent.getParcelableExtra("extra_param_expense");
        String c = intent.getStringExtra("extra_param_approvaler_change");
        if (c != null) {
            // valueOf throws IllegalArgumentException for a name not in ApproverChange.
            change = ApproverChange.valueOf(c);
        }
    }

    /**
     * A missing contact counts as unavailable, as do deleted and departed ones.
     */
    static boolean isUnavailable(Contact contact) {
        return contact == null || contact.isDelete == IsDelete.YES || contact.workStatus == WorkStatus.LEAVE;
    }

    /** 用 chosen 替换后保存审批设置并提交报销单 */
    protected void replaceAndSubmit(Contact chosen) {
        // Without both extras there is nothing to submit, so the screen just closes.
        if (approvalStepVo == null || expense == null) {
            finish();
            return;
        }
        // Works on a copy so the list inside approvalStepVo stays unchanged.
        List<Contact> approvers = approvalStepVo.approvers == null ? new ArrayList<Contact>()
                : new ArrayList<Contact>(approvalStepVo.approvers);
        Contact cashier = approvalStepVo.cashier;
        int index = -1;
        // Only the first unavailable approver is replaced: with A departed and B deleted, A
        // becomes the chosen contact and B stays.
        for (int i = 0; i < approvers.size(); i++) {
            if (isUnavailable(approvers.get(i))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            approvers.set(index, chosen);
        } else {
            // No approver is unavailable, so the chosen contact becomes the cashier, whether or
            // not the current cashier is available.
            cashier = chosen;
        }
        // Holds at most the one member server id from the step setting.
        List<Long> members = new ArrayList<Long>();
        if (approvalStepVo.member != null) {
            members.add(approvalStepVo.member.serverId);
        }
        // Hidden again on success in submitExpense or in showFailure.
        showLoading(R.string.commiting);
        ApprovalSubmitter.submit(members, approvalStepVo.id, approvers, cashier, new ResultCallback2<ApprovalStepVo>() {
            @Override
            public void onSuccess(ApprovalStepVo result, List<ApprovalStepVo> list) {
                submitExpense();
            }

            @Override
            public void onFailure(int errorCode) {
                showFailure(errorCode);
            }
        });
    }

    private void submitExpense() {
        ResultCallback2<Expense> callback = new ResultCallback2<Expense>() {
            @Override
            public void onSuccess(final Expense result, List<Expense> others) {
                // 审批设置已改，刷新本地缓存
                ApprovalConfigService.fetchRemote();
                // UI work goes through runOnUiThread so it runs correctly whichever thread
                // delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        Intent intent = new Intent(ExpenseChooseApprovalerActivity.this, ExpensesApplyFinishActivity.class);
                        intent.putExtra("extra_expense_serverid", result.serverId);
                        startActivity(intent);
                        // RESULT_OK tells the caller the expense was submitted.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                showFailure(errorCode);
            }
        };
        // A positive serverId means the expense already exists on the server, so it is updated;
        // otherwise it is created.
        if (expense.serverId > 0) {
            ExpenseService.update(expense, callback);
        } else {
            ExpenseService.create(expense, callback);
        }
    }

    private void showFailure(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                // ErrorHandler maps the code to the message shown in the toast.
                showCenterToast(new ErrorHandler().getErrorMessage(ExpenseChooseApprovalerActivity.this, errorCode));
            }
        });
    }
}
