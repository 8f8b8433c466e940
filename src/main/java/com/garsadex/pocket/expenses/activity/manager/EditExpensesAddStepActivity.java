/*
 * Edit screen for one existing approval step, built on the base add-step form. onCreate lays out
 * and wires the form, reads the step passed as the "data" parcelable, and fills in the cashier,
 * the step's single member and its approvers, hiding the member field. Finishing an unchanged step
 * just closes the screen. A changed step is sent through ApprovalSubmitter, and the updated step
 * is returned to the caller as RESULT_OK data.
 */
package com.garsadex.pocket.expenses.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class EditExpensesAddStepActivity extends BaseExpensesAddStepActivity {

    //界面传入的参数
    private ApprovalStepVo approvalStepVo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_add_step);
        initViews();
        initTitleBar();
        // loadApprovalVo must precede fillForm. finish() there does not stop the rest of onCreate,
        // so fillForm checks for a null step itself.
        loadApprovalVo();
        fillForm();
    }


    public void loadApprovalVo() {
        try {
            approvalStepVo = getIntent().getParcelableExtra("data");
            if (approvalStepVo == null) {
                finish();
                AppLogger.info("BaseExpensesAddStepActivity", "vo is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void initTitleBar() {
        TitleBar.createTitleWithListener(this, R.string.modify_approval_step, this, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
    }

    public void fillForm() {
        if (approvalStepVo != null) {
            // The member cannot be changed here; it is only carried into selectedMembers for the
            // submit ids.
            memberField.setVisibility(View.GONE);
            if (approvalStepVo.cashier != null) {
                setCashier(approvalStepVo.cashier);
            }
            if (approvalStepVo.member != null) {
                selectedMembers.add(approvalStepVo.member);
            }
            ArrayList<Contact> contactList = new ArrayList<Contact>();
            if (CollectionUtils.isNotEmpty(approvalStepVo.approvers)) {
                contactList.addAll(approvalStepVo.approvers);
            }
            // Loads the step's approvers into the grid and reapplies the selected members.
            removeApprovals(contactList);
        }
    }

    @Override
    public void onCancel() {
        // Only asks for confirmation when the cashier or approvers differ from the loaded step.
        if (isModified()) {
            showExitConfirm(getString(R.string.cancel_new2));
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onCancel();
    }

    @Override
    public void onSubmit() {
        if (isModified()) {
            showProgressDialogRes(null, R.string.commiting);
            // Sends the member ids, the existing step id, the current approvers and the cashier.
            // The progress dialog is closed in both callbacks.
            ApprovalSubmitter.submit(getMemberIds(), approvalStepVo.id, getApprovalContacts(), cashier, new ResultCallback2<ApprovalStepVo>() {
                @Override
                public void onSuccess(ApprovalStepVo approvalStepVo, List<ApprovalStepVo> approvalStepVoList) {
                    dismissProgressDialog();
                    Intent intent = new Intent();
                    ApprovalStepVo vo = buildApprovalStepVo(EditExpensesAddStepActivity.this.approvalStepVo.member);
                    // Prefers the first step returned by the server. If that list is empty, it
                    // falls back to a step built locally with the original member.
                    intent.putExtra("data", CollectionUtils.isNotEmpty(approvalStepVoList) ? approvalStepVoList.get(0)
                            : vo);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onFailure(int errorCode) {
                    dismissProgressDialog();
                    AppLogger.info("BaseExpensesAddStepActivity", "errorCode:" + errorCode);
                    showCenterToast(new ErrorHandler().getErrorMessage(EditExpensesAddStepActivity.this, errorCode));
                }
            });
        } else {
            finish();
        }
    }

    /**
     * A step counts as changed if the cashier is a different object reference, if the approver
     * counts differ, or if any approver differs from the original at the same position. For
     * example, the same two approvers in swapped order count as a change.
     */
    private boolean isModified() {
        boolean ret = false;
        if (approvalStepVo.cashier != cashier) {
            ret = true;
        } else {
            ArrayList<Contact> contacts = new ArrayList<Contact>();
            contacts.addAll(approvalAdapter.getContacts());
            if ((approvalStepVo.approvers == null && contacts != null)
                    || (approvalStepVo.approvers != null && contacts == null)
                    || approvalStepVo.approvers.size() != contacts.size()) {
                ret = true;
            } else {
                if (CollectionUtils.isNotEmpty(contacts)) {
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact contact = contacts.get(i);
                        if (!contact.equals(approvalStepVo.approvers.get(i))) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

}
