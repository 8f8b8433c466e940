/*
 * Shared base for the screens that edit one expense approval step. It holds the chosen cashier,
 * the members with any chosen groups, and the approver grid, and opens the common chooser screen
 * to change each of them. Each choose method records a chooseType code, resets the chooser
 * parameters and starts CommonChooseActivity. The picks come back through the application-wide
 * contact selection and chosen groups, which onNewIntent reads by that code and then clears.
 * Subclasses call initViews before using the fields, supply onCancel and onSubmit, and reach
 * onSubmit only after checkInput accepts the approvers and cashier.
 */
package com.garsadex.pocket.expenses.activity.manager;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.expenses.adapter.ContactGridAdapter;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.expenses.wedgit.ApprovalStepView;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.option.HeaderStyle;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseExpensesAddStepActivity extends BaseFragmentActivity implements View.OnClickListener {


    protected TextImageNormalForm memberField;
    protected TextImageNormalForm cashierField;
    protected ApprovalStepView approvalStepView;

    protected Contact cashier;

    /**
     * Members the step applies to. setMembers refills this list in place, getMemberIds reads it,
     * and it is passed to the approver adapter as its selected contacts.
     */
    protected List<Contact> selectedMembers = new ArrayList<Contact>();
    protected List<Contact> contacts = new ArrayList<Contact>();
    protected ContactGridAdapter approvalAdapter;
    /**
     * Groups picked in the member chooser, copied out of the application's chosen groups before
     * those are cleared.
     */
    protected List<Group> selectedGroups = new ArrayList<Group>();
    /**
     * Code of the chooser opened last: 1000 from chooseCashier, 1001 from chooseMembers and 1002
     * from chooseApprovers. onNewIntent uses it to route the returned picks.
     */
    private int chooseType;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent whose has_choose_type extra is 1 delivers chooser results. Any other
        // value, or a missing extra (read as 0), leaves the form untouched.
        int hasChoose = intent.getIntExtra("has_choose_type", 0);
        if (hasChoose == 1) {
            // The cashier chooser is single choice, so only the first selected contact is taken.
            if (chooseType == 1000)
                setCashier(MoaApplication.getInstance().getContactSelection().getSelectedContacts().get(0));
            else if (chooseType == 1001) {
                List<Group> groups = MoaApplication.getInstance().getChosenGroups();
                // Groups are copied before setMembers runs because setMembers reads selectedGroups
                // to pick the member label.
                selectedGroups.clear();
                if (CollectionUtils.isNotEmpty(groups)) {
                    selectedGroups.addAll(groups);
                }
                setMembers(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
            } else if (chooseType == 1002) {
                addApprovals(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
            }
            // Clearing the shared selection and groups after reading them stops one chooser's
            // picks from being fed into the next chooser launch.
            MoaApplication.getInstance().getContactSelection().clear();
            MoaApplication.getInstance().getChosenGroups().clear();
        }

    }

    protected void initViews() {

        memberField = (TextImageNormalForm) findViewById(R.id.tfv_expense_member);
        cashierField = (TextImageNormalForm) findViewById(R.id.tfv_expense_cashier);
        approvalStepView = (ApprovalStepView) findViewById(R.id.add_step);

        // The adapter's add button opens the approver chooser, so approvers are added from the
        // grid itself rather than from a form field.
        approvalAdapter = new ContactGridAdapter.ContactGridBuilder(this).setAddEnabled(true).setAddClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseApprovers();
                }
            }).build();
        approvalStepView.setAdapter(approvalAdapter);

        // Clicks on both fields reach onClick below, which dispatches on the view id.
        memberField.setOnClickListener(this);
        cashierField.setOnClickListener(this);
    }

    protected void initTitleBar() {
        // Both title buttons report to this activity's onClick: the left one (cancel) as
        // view_title_left and the right one (finish) as view_title_right.
        TitleBar.createTitleWithListener(
            this,
            R.string.add_expenses_step,
            this,
            TextView.class,
            R.string.cancel,
            TitleBar.separatorMarker,
            TextView.class,
            R.string.finish);
    }

    public ArrayList<Contact> getApprovalContacts() {
        // Returns a new list filled from the adapter, so callers can change it without altering
        // the grid's own list.
        ArrayList<Contact> retContacts = new ArrayList<Contact>();
        retContacts.addAll(approvalAdapter.getContacts());
        return retContacts;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                onCancel();
                break;
            case R.id.view_title_right:
                // Submission is gated on validation; a failing checkInput has already shown its
                // toast.
                if (checkInput()) {
                    onSubmit();
                }
                break;
            case R.id.tfv_expense_member:
                // 选择审核的人员或审核组
                chooseMembers();
                break;
            case R.id.tfv_expense_cashier:
                chooseCashier();
                break;
            default:
                break;
        }
    }

    /**
     * 选择出纳
     */
    public void chooseCashier() {
        List<Contact> cashiers = new ArrayList<Contact>();
        // The current cashier, if any, is handed to the chooser in the contact list; with no
        // cashier an empty list is passed.
        if (cashier != null) {
            cashiers.add(cashier);
        }

        chooseType = 1000;
        ChooserParamHolder.resetAll();
        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withExtensionTag(0).//设置标题中右边的选择数量
            withSingleChoice(true).withIncludeSelf(false).withActivity(BaseExpensesAddStepActivity.this).withTitleName
            (getString(R.string
            .select_cashier)).withChooseType(ChooseMode.TYPE_DISABLE).withContactList(cashiers);
        Intent intent = new Intent(BaseExpensesAddStepActivity.this, CommonChooseActivity.class);
        intent.putExtra("choose_param", builder.build());
        intent.putExtra("animType", false);
        startActivity(intent);

    }

    /**
     * 选择应用范围
     */
    public void chooseMembers() {
        chooseType = 1001;
        ChooserParamHolder.resetAll();
        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_CUSTOMIZE)
            .withExtensionTag(0)
            .withSingleChoice(false)
            .withIncludeSelf(false)
            .withActivity(this)
            .withTitleName(getString(R.string.privilege_choose_member))
            .withFlagE(true)
            .withShowHeader(false)
            .withAllowContactChooser(true)
            .withHeaderStyle(HeaderStyle.TYPE_DEFAULT)
            .withChooseType(ChooseMode.TYPE_NONE);

        // The current members and groups are written into the same application-wide stores that
        // onNewIntent reads the result back from.
        if (CollectionUtils.isNotEmpty(selectedMembers))
            MoaApplication.getInstance().getContactSelection().setSelectedContacts(selectedMembers);
        if (CollectionUtils.isNotEmpty(selectedGroups))
            MoaApplication.getInstance().getChosenGroups().addAll(selectedGroups);

        Intent intent = new Intent(this, CommonChooseActivity.class);
        intent.putExtra("choose_param", builder.build());
        intent.putExtra("animType", false);
        startActivity(intent);
    }

    /**
     * 选择审核人
     */
    public void chooseApprovers() {
        chooseType = 1002;
        ChooserParamHolder.resetAll();
        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
            .withExtensionTag(0)
            .withSingleChoice(true)
            .withIncludeSelf(false)
            .withActivity(this)
            .withTitleName(getString(R.string.select_approval_person))
            .withChooseType(ChooseMode.TYPE_NONE)
            .withContactList(getApprovalContacts());
        Intent intent = new Intent(this, CommonChooseActivity.class);
        intent.putExtra("choose_param", builder.build());
        intent.putExtra("animType", false);
        startActivity(intent);

    }

    public void setCashier(Contact cashier) {
        this.cashier = cashier;
        // A null cashier is stored but the field keeps its previous text.
        if (this.cashier != null) {
            String post = "";
            // A contact who has left or is deleted gets the off-status string appended after the
            // name.
            if (cashier.workStatus == WorkStatus.LEAVE || cashier.isDelete == IsDelete.YES) {
                post = getString(R.string.expenses_off_statued);
            }
            cashierField.setValue(cashier.name + post);
        }
    }

    public void setMembers(List<Contact> members) {
        selectedMembers.clear();
        if (CollectionUtils.isNotEmpty(members)) {
            selectedMembers.addAll(members);
        }
        // Label choice: if the first selected group has server id 1, the all-member label is
        // shown. Otherwise, with 3 members the count format gets "3", with one member that
        // member's name is shown, and with none the format gets "0".
        if (CollectionUtils.isNotEmpty(selectedGroups) && selectedGroups.get(0).serverId == 1L) {
            memberField.setValue(getString(R.string.all_member));
        } else if (CollectionUtils.isNotEmpty(selectedMembers)) {
            if (selectedMembers.size() > 1)
                memberField.setValue(getString(R.string.person_number_format, selectedMembers.size() + ""));
            else {
                memberField.setValue(selectedMembers.get(0).getName());
            }
        } else {
            memberField.setValue(getString(R.string.person_number_format, "0"));
        }
        // Selected members are pushed to the approver adapter after every change.
        approvalAdapter.setSelectedContacts(selectedMembers);
    }

    public void addApprovals(List<Contact> approvers) {
        // Appends to the grid's approvers, unlike removeApprovals, which replaces them.
        approvalAdapter.addContacts(approvers);
    }

    public void removeApprovals(List<Contact> approvers) {
        // Replaces the whole approver list, then reapplies the selected members, since the
        // adapter's list was swapped.
        approvalAdapter.setContacts(approvers);
        approvalAdapter.setSelectedContacts(selectedMembers);
    }

    /**
     * Snapshot of the form for one member: the current cashier and a copied approver list taken at
     * call time.
     */
    public ApprovalStepVo buildApprovalStepVo(Contact member) {
        ApprovalStepVo vo = new ApprovalStepVo();
        ArrayList<Contact> approvers = new ArrayList<Contact>();
        approvers.addAll(approvalAdapter.getContacts());
        vo.cashier = cashier;
        vo.member = member;
        vo.approvers = approvers;
        return vo;
    }

    //取消窗口
    public abstract void onCancel();

    //提交审核
    public abstract void onSubmit();

    /**
     * Checks run in a fixed order, and the first failure shows one toast: no approvers gives
     * pl_add_approval, then no cashier gives pl_select_cashier, then an unavailable cashier or any
     * unavailable approver gives replace_off_statued.
     */
    public boolean checkInput() {
        boolean isValid = true;
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.addAll(approvalAdapter.getContacts());
        if (contacts != null && contacts.size() > 0) {
            if (cashier != null) {
                if (!isUnavailable(cashier)) {
                    List<Contact> applys = getApprovalContacts();
                    for (Contact contact : applys) {
                        if (isUnavailable(contact)) {
                            showCenterToastRes(R.string.replace_off_statued);
                            return isValid = false;
                        }
                    }
                } else {
                    showCenterToastRes(R.string.replace_off_statued);
                    isValid = false;
                }

            } else {
                showCenterToastRes(R.string.pl_select_cashier);
                isValid = false;
            }

        } else {
            showCenterToastRes(R.string.pl_add_approval);
            isValid = false;
        }
        return isValid;
    }

    /**
     * A contact counts as unavailable when it is null, has left, or is marked deleted.
     */
    private boolean isUnavailable(Contact contact) {
        if (contact == null || contact.workStatus == WorkStatus.LEAVE || contact.isDelete == IsDelete.YES) {
            return true;
        }
        return false;
    }

    /**
     * No only dismisses the dialog; Yes dismisses it and finishes the activity, dropping unsaved
     * edits.
     */
    public void showExitConfirm(String msg) {
        final MoaAlertDialog dialog = new MoaAlertDialog(this);
        dialog.setMessage(msg);
        dialog.setTitle("");
        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    protected List<Long> getMemberIds() {
        List<Long> ids = new ArrayList<Long>();
        for (Contact member : selectedMembers) {
            // Null entries are skipped, so the id list can be shorter than selectedMembers.
            if (member != null) {
                ids.add(member.getServerId());
            }
        }
        return ids;
    }

}
