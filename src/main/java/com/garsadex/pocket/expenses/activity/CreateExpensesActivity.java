/*
 * Builds a new expense claim from purchase lines chosen on another screen plus a header of title,
 * subsidy and remark, and submits it once the approval chain checks out. setupPage first reads the
 * chosen lines from the intent. It then builds the list and its header, fills the header and loads
 * the approval config in the background. loadData must run before initApprovers, because
 * initApprovers uses headerView and adapter. The approvers list backs the adapter and has the
 * current user first. Pressing the right title button validates the header, builds expense and
 * runs checkApprovers; after the total is confirmed, submitExpense sends the claim and opens the
 * finish screen.
 */
package com.garsadex.pocket.expenses.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.expenses.activity.purchase.PurchaseChooseListActivity;
import com.garsadex.pocket.expenses.adapter.ApproverAdapter;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.service.ApprovalConfigService;
import com.garsadex.pocket.expenses.service.ExpenseService;
import com.garsadex.pocket.expenses.ExpenseUtils.MoneyFormatter;
import com.garsadex.pocket.expenses.vo.ApprovalConfigVo;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;
import com.garsadex.pocket.expenses.wedgit.CreateExpensesHeaderView;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.sangforwidget.dialog.ConfirmDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CreateExpensesActivity extends BaseExpensesActivity {
    /**
     * Null until the config loads; checkApprovers treats null as not ready.
     */
    protected ApprovalStepVo approvalSteps;
    protected ApproverAdapter adapter;
    protected ListView listView;
    /**
     * Backs the adapter, so it is cleared and refilled in place, followed by notifyDataSetChanged,
     * rather than replaced.
     */
    protected LinkedList<ApproverAdapter.ApproverItem> approvers = new LinkedList<ApproverAdapter.ApproverItem>();
    protected ArrayList<PurchaseLineVo> selectedLines = new ArrayList<PurchaseLineVo>();
    /**
     * Left empty by this class; EditExpensesActivity fills it with the lines the claim already
     * has.
     */
    protected ArrayList<PurchaseLineVo> addedLines = new ArrayList<PurchaseLineVo>();
    protected CreateExpensesHeaderView headerView;
    /**
     * Built afresh on each right-button press and then used by the confirm dialog, the submission
     * and the approver chooser.
     */
    protected Expense expense = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the window for the soft keyboard instead of panning it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.expenses_create_activity);
        setupPage();
    }

    protected void setupPage() {
        readIntent();
        setupTitle();
        loadData();
        initApprovers();
        setTitleText(getString(R.string.create_expenses_title));
    }

    protected void readIntent() {
        if (getIntent() != null) {
            // Null when the extra is absent; initApprovers replaces null with an empty list.
            selectedLines = getIntent().getParcelableArrayListExtra(PurchaseChooseListActivity.SELECTED_LIST_KEY);
        }
    }

    @Override protected void loadData() {
        adapter = new ApproverAdapter(this, approvers);
        listView = (ListView) findViewById(R.id.plv_create_list);
        headerView = new CreateExpensesHeaderView(this);
        headerView.setBackgroundColor(getResources().getColor(R.color.activity_bg2));
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
    }

    @Override public void onBackPressed() {
        // Back goes through the same cancel confirmation as the left title button.
        onLeftClick(null);
    }

    @Override protected void onLeftClick(View v) {

        final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.is_cancel_create));
        builder.setPositiveText(getString(R.string.yes));
        builder.setNegativeText(getString(R.string.no));
        builder.setPositiveListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                builder.dismiss();
                finish();
                // The exit animation is applied right after finish so the closing transition uses
                // it.
                AndroidUtils.applyExitAnimation(CreateExpensesActivity.this);
            }
        });
        builder.setNegativeListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    @Override protected void onRightClick(View v) {
        // An invalid header stops everything, and expense keeps whatever it held before.
        if (headerView.isValid()) {
            expense = new Expense();
            expense.title = headerView.getTitle();
            expense.remark = headerView.getRemark();
            expense.totalAmount = headerView.getTotalMoney();
            expense.lines = PurchaseLineVo.LineUtils.toDtoList(selectedLines);
            try {
                // A subsidy that does not parse leaves assistance at the value a new Expense
                // starts with, and the flow still continues.
                expense.assistance = Double.parseDouble(headerView.getSubsidy());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A failed check has already started a reload or opened the approver chooser, so
            // nothing more happens on this press.
            if (checkApprovers()) {
                showTotalConfirmDialog();
            }
        }
    }

    protected void showTotalConfirmDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.expenses_dialog_msg_layout, null);
        TextView tv=(TextView)view.findViewById(R.id.tv_msg);
        dialog.setCustomView(view);
        dialog.getMessageView().setText(
                buildTotalHint(
                getString(R.string.expenses_create_total_money_hint),
                " " + MoneyFormatter.formatMoney(headerView.getTotalMoney() + expense.assistance)
                        + getString(R.string.unit_yuan)));

        dialog.setTitleVisibility(View.GONE);
        dialog.setLeftText(R.string.cancel);
        dialog.setRightText(R.string.ok);

        dialog.setRightClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                submitExpense();
            }
        });
        dialog.setLeftClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Colours the tip black and the money text, including its leading space, in expenses_ff7f00;
     * with a six-character tip the spans cover [0,6) and [6,end). Any exception makes it return
     * null.
     */
    private SpannableStringBuilder buildTotalHint(String tip, String moneyText) {
        SpannableStringBuilder style = null;
        try {
            String text = tip + moneyText;
            style = new SpannableStringBuilder(text);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)), 0, tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.expenses_ff7f00)), tip.length(), text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
            style = null;
        }
        return style;
    }

    protected void submitExpense() {
        showLoading(R.string.commiting);
        // Both callbacks post to the UI thread before touching dialogs or views.
        ExpenseService.create(expense, new ResultCallback2<Expense>() {
            @Override public void onSuccess(final Expense result, List<Expense> others) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dismissLoadingDialog();
                        // A success with a null result only dismisses the dialog and stays on this
                        // screen.
                        if (result != null) {
                            Intent intent = new Intent(CreateExpensesActivity.this, ExpensesApplyFinishActivity.class);
                            // SINGLE_TOP with CLEAR_TOP reuses a finish screen already in the task
                            // and drops the activities above it; the new server id goes with it
                            // and this screen finishes.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("extra_expense_serverid", result.serverId);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }

            @Override public void onFailure(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dismissLoadingDialog();
                        String msg = new ErrorHandler().getErrorMessage(CreateExpensesActivity.this, errorCode);
                        // An empty error message is not shown.
                        if (!TextUtils.isEmpty(msg)) {
                            showCenterToast(msg);
                        }
                    }
                });
            }
        });
    }

    protected void initApprovers() {
        if (approvers == null) approvers = new LinkedList<ApproverAdapter.ApproverItem>();
        approvers.clear();
        if (selectedLines == null) selectedLines = new ArrayList<PurchaseLineVo>();
        // Empty strings for title, subsidy and remark leave the header blank apart from the chosen
        // lines.
        headerView.fill("", "", "", selectedLines);
        headerView.setOnChangeRecordListener(new CreateExpensesHeaderView.OnChangeRecordListener() {
            @Override public void onChangeRecord() {
                Intent intent = new Intent(CreateExpensesActivity.this, PurchaseChooseListActivity.class);
                intent.putExtra(PurchaseChooseListActivity.MODE_KEY, EditMode.EDIT.name());
                // The current selection goes to the chooser under request code 1000, and
                // onActivityResult takes the edited list back.
                intent.putExtra(PurchaseChooseListActivity.SELECTED_LIST_KEY, selectedLines);
                startActivityForResult(intent, 1000);
            }
        });
        loadApprovalSteps();
    }

    protected void loadApprovalSteps() {
        new BackgroundTask() {
            @Override protected void onPostExecute(Object result) {
                handleResponse((CallbackResult) result);
            }

            @Override protected Object doInBackground(Object[] params) {
                return fetch(params);
            }

            protected CallbackResult<ApprovalConfigVo> fetch(Object... pm) {
                CallbackResult response;
                try {
                    // The remote config is fetched only when the cache has no data. Any exception
                    // yields null. handleResponse then does nothing, approvalSteps stays null, and
                    // checkApprovers blocks submission and loads the config again.
                    response = ApprovalConfigService.fetchCached();
                    if (response == null || response.data == null) {
                        response = ApprovalConfigService.fetchRemote();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
                return response;
            }

            protected void handleResponse(CallbackResult<ApprovalConfigVo> response) {
                super.onPostExecute(response);
                // If any level of the response is missing, both approvers and approvalSteps are
                // left untouched.
                if (response == null || response.data == null|| response.data.approvalSteps == null|| response.data.approvalSteps.approvers==null) {
                    return;
                }
                approvalSteps = response.data.approvalSteps;
                approvers.clear();
                for(Contact c:approvalSteps.approvers){
                    ApproverAdapter.ApproverItem item = new ApproverAdapter.ApproverItem();
                    item.contact=c;
                    item.checked=false;
                    approvers.add(item);
                }
                // The applicant is prepended after the configured approvers are added, so the list
                // reads applicant first, then approvers in config order.
                ApproverAdapter.ApproverItem item = new ApproverAdapter.ApproverItem();
                item.contact = MoaApplication.getInstance().getCurrentContact();
                item.checked = false;
                approvers.addFirst(item); // 第一个是申请人自己
                if (approvalSteps.cashier != null) {
                }
                adapter.notifyDataSetChanged();
            }
        }.start();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            // Request 1000 returns the edited lines, which are sorted by their natural order and
            // refill the header; title, subsidy and remark are passed as empty strings again.
            selectedLines = data.getParcelableArrayListExtra(PurchaseChooseListActivity.SELECTED_LIST_KEY);
            if (selectedLines != null && selectedLines.size() > 0)
                Collections.sort(selectedLines);
            headerView.fill("", "", "", selectedLines);
        }else if(requestCode==1001 && resultCode==RESULT_OK){
            // Request 1001 is the approver chooser, and a RESULT_OK from it closes this screen as
            // well.
            finish();
        }
    }

    protected boolean checkApprovers() {
        // With no config yet, this starts another load and blocks the submit; the user must press
        // again once the config has arrived.
        if (approvalSteps == null) {
            loadApprovalSteps();
            return false;
        }
        if (approvalSteps.approvers != null) {
            for (Contact contact : approvalSteps.approvers) {
                if (isInvalidApprover(contact)) {
                    chooseApprover(contact, false);
                    return false;
                }
            }
        }
        // Approvers are checked before the cashier, and only the first problem found is handled
        // per press; a null cashier counts as invalid, so a cashier is required.
        if (isInvalidApprover(approvalSteps.cashier)) {
            chooseApprover(approvalSteps.cashier,true);
            return false;
        }
        return true;
    }

    protected boolean isInvalidApprover(Contact contact) {
        // Invalid means missing, deleted, or on leave.
        return (contact == null || contact.isDelete == IsDelete.YES || contact.workStatus == WorkStatus.LEAVE);
    }

    /**
     * 选择审批人，提示语在这里处理
     *
     * @param old 引起审批人变更的那个人,可以为null
     * @param isCashier 是否为出纳
     */
    protected void chooseApprover(Contact old,boolean isCashier) {
        // The chooser receives the current steps and expense, and it runs under request code 1001.
        Intent intent = new Intent(this, ExpenseChooseApprovalerListActivity.class);
        intent.putExtra("extra_param_title", getString(R.string.select_approval_person));
        intent.putExtra("extra_param_approvaler_change", ExpenseChooseApprovalerActivity.ApproverChange.ApprovalStep.name());
        intent.putExtra("extra_param_approval_step_vo", approvalSteps);
        intent.putExtra("extra_param_expense", expense);
        if(!isCashier){
            String tip = getString(R.string.expenses_choose_approver_tip);
            if (old != null && !TextUtils.isEmpty(old.name)) {
                // When a name is present, it is wrapped in double quotes and put into the tip
                // format; otherwise the plain tip is used.
                tip = getString(R.string.expenses_choose_approver_tip2, "\"" + old.name + "\"");
            }
            intent.putExtra("extra_param_tipbar_text", tip);
        }else{
            String tip = getString(R.string.expenses_choose_cahier_tip);
            if (old != null && !TextUtils.isEmpty(old.name)) {
                tip = getString(R.string.expenses_choose_cahier_tip2, "\"" + old.name + "\"");
            }
            intent.putExtra("extra_param_tipbar_text", tip);
        }
        startActivityForResult(intent, 1001);
    }
}
