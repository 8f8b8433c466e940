/*
 * Reuses the create screen to edit an existing claim, identified by the server id from the intent.
 * readIntent takes only that id, so selectedLines starts null and initApprovers empties it.
 * initApprovers then hides the list and fetches the claim detail in the background. onDetailLoaded
 * rebuilds expense, the header and both line lists from the detail. fillApprovalSteps rebuilds
 * approvalSteps and the approvers list from the claim's recorded steps, so checkApprovers can pass
 * without the remote config. Submission uses update instead of create and leads to the same finish
 * screen.
 */
package com.garsadex.pocket.expenses.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.activity.purchase.PurchaseChooseListActivity;
import com.garsadex.pocket.expenses.adapter.ApproverAdapter;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.service.ExpenseService;
import com.garsadex.pocket.expenses.ExpenseUtils.MoneyFormatter;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.expenses.vo.ExpenseDetailVo;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;
import com.garsadex.pocket.expenses.wedgit.CreateExpensesHeaderView;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EditExpensesActivity extends CreateExpensesActivity {
    /**
     * Must hold a decimal long, because onDetailLoaded parses it into expense.serverId.
     */
    private String expenseServerId;
    private ExpenseDetailVo detailVo;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Only the parent's onCreate runs here, and it calls this class's setupPage.
        super.onCreate(savedInstanceState);
    }

    @Override protected void setupPage() {
        readIntent();
        setupTitle();
        loadData();
        // Same order as the parent: loadData must build headerView, listView and adapter before
        // initApprovers uses them.
        initApprovers();
        setTitleText(getString(R.string.edit_expenses_title));
    }

    @Override protected void readIntent() {
        if (getIntent() != null) {
            expenseServerId = getIntent().getStringExtra("extra_expense_serverid");
        }
    }

    @Override protected void onLeftClick(View v) {
        // Leaving asks for no confirmation here, and the parent's onBackPressed routes here too.
        finish();
        AndroidUtils.applyExitAnimation(this);
    }

    @Override protected void onRightClick(View v) {
        // expense is null until the detail loads, so the button does nothing before then;
        // afterwards the existing expense keeps its serverId and receives the header values.
        if (expense != null && headerView.isValid()) {
            expense.title = headerView.getTitle();
            expense.remark = headerView.getRemark();
            expense.totalAmount = headerView.getTotalMoney();
            expense.lines = PurchaseLineVo.LineUtils.toDtoList(selectedLines);
            try {
                expense.assistance = Double.parseDouble(headerView.getSubsidy());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (checkApprovers()) {
                showTotalConfirmDialog();
            }
        }
    }

    @Override protected void submitExpense() {

        showLoading(R.string.commiting);
        // Calls update rather than create; the result handling matches the parent.
        ExpenseService.update(expense, new ResultCallback2<Expense>() {
            @Override public void onSuccess(final Expense result, List<Expense> others) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        dismissLoadingDialog();
                        if (result != null) {
                            Intent intent = new Intent(EditExpensesActivity.this, ExpensesApplyFinishActivity.class);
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
                        String msg = new ErrorHandler().getErrorMessage(EditExpensesActivity.this, errorCode);
                        if (!TextUtils.isEmpty(msg)) {
                            showCenterToast(msg);
                        }
                    }
                });
            }
        });
    }

    @Override protected void initApprovers() {
        if (approvers == null) approvers = new LinkedList<ApproverAdapter.ApproverItem>();
        approvers.clear();
        // The adapter is notified right after clearing so it shows no stale rows while the detail
        // loads.
        adapter.notifyDataSetChanged();
        if (selectedLines == null) selectedLines = new ArrayList<PurchaseLineVo>();
        headerView.fill("", "", "", selectedLines);
        headerView.setOnChangeRecordListener(new CreateExpensesHeaderView.OnChangeRecordListener() {
            @Override public void onChangeRecord() {
                Intent intent = new Intent(EditExpensesActivity.this, PurchaseChooseListActivity.class);
                intent.putExtra(PurchaseChooseListActivity.MODE_KEY, EditMode.EDIT.name());
                intent.putExtra(PurchaseChooseListActivity.SELECTED_LIST_KEY, selectedLines);
                // Besides the current selection, the chooser gets addedLines, the lines the claim
                // already had, and the editable flag.
                intent.putExtra(PurchaseChooseListActivity.ADDED_LINES_KEY, addedLines);
                intent.putExtra(PurchaseChooseListActivity.EDITABLE_KEY, true);
                startActivityForResult(intent, 1000);
            }
        });
        // Hidden until a result arrives; each path of handleResponse and onDetailLoaded that gets
        // past the lifecycle check shows it again.
        listView.setVisibility(View.GONE);
        new BackgroundTask() {
            @Override protected void onPostExecute(Object result) {
                handleResponse((CallbackResult) result);
            }

            @Override protected Object doInBackground(Object[] params) {
                return fetch(params);
            }

            @Override protected void onPreExecute() {
                // The loading dialog shows an empty message before the fetch starts.
                EditExpensesActivity.this.showLoading("");
            }

            protected CallbackResult<ExpenseDetailVo> fetch(Object... pm) {
                CallbackResult<ExpenseDetailVo> response;
                try {
                    response = ExpenseService.getDetail(expenseServerId);
                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
                return response;
            }

            protected void handleResponse(CallbackResult<ExpenseDetailVo> response) {
                if (response != null) {
                    // data can be null when the service reports an error, and onDetailLoaded then
                    // shows msg as a toast.
                    detailVo = response.data;
                    String msg = new ErrorHandler().getErrorMessage(EditExpensesActivity.this, response.errorCode);
                    // errorCode is passed in the parameter named dataSize. A null response, from
                    // an exception in fetch, skips onDetailLoaded and shows the empty view.
                    onDetailLoaded(response.errorCode, msg, detailVo);
                } else if (!isFinishing() && !isActivityDestroyed()) {
                    dismissLoadingDialog();
                    listView.setVisibility(View.VISIBLE);
                    showEmptyView();
                }
            }
        }.start();
    }

    private void onDetailLoaded(final int dataSize, String msg, final ExpenseDetailVo detail) {
        // Results arriving after the screen has closed are dropped.
        if (isFinishing() || isActivityDestroyed()) {
            return;
        }
        dismissLoadingDialog();
        listView.setVisibility(View.VISIBLE);

        // Without network the empty view is shown even when a detail arrived, and no expense or
        // steps are built.
        if (!NetChangeReciver.isNetworkAvailable()) {
            showEmptyView();
            return;
        } else {

            if (detail != null) {
                expense = new Expense();
                expense.serverId = Long.parseLong(expenseServerId);
                if (detail.lines != null) {
                    // Lines are replaced only when the detail has them; otherwise the empty list
                    // set by initApprovers stays.
                    selectedLines = new ArrayList<PurchaseLineVo>();
                    for (ExpenseDetailVo.PurchaseItem it : detail.lines) {
                        selectedLines.add(ExpenseDetailVo.LineConverter.convert(it));
                    }
                }
                expense.title = detail.title;
                expense.remark = detail.remark;
                String subsidy = "";
                try {
                    expense.assistance = detail.assistance;
                    // The header shows the formatted subsidy, while expense.assistance keeps the
                    // raw number.
                    subsidy = MoneyFormatter.formatMoney(detail.assistance);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                headerView.fill(expense.title, subsidy, expense.remark, selectedLines);
                if (selectedLines != null && selectedLines.size() > 0) {
                    // The loaded lines are kept as the claim's existing lines and passed to the
                    // chooser later.
                    addedLines.addAll(selectedLines);
                }
            } else {
                showCenterToast(msg);
            }
            // Called even when detail is null; it then does nothing, approvalSteps stays null, and
            // checkApprovers falls back to the parent's config load.
            fillApprovalSteps(detail);
        }
    }

    protected void fillApprovalSteps(ExpenseDetailVo detail) {

        // Each recorded step adds its approver to both the adapter list and
        // approvalSteps.approvers in step order, and the applicant is prepended afterwards, as in
        // the parent.
        if (detail != null && detail.actExts != null) {
            this.approvalSteps = new ApprovalStepVo();
            approvalSteps.approvers = new ArrayList<Contact>();
            for (ExpenseDetailVo.ActExt actExt : detail.actExts) {
                ApproverAdapter.ApproverItem item = new ApproverAdapter.ApproverItem();
                item.contact = actExt.approver;
                item.checked = false;
                approvers.add(item);
                approvalSteps.approvers.add(actExt.approver);
            }
            ApproverAdapter.ApproverItem item = new ApproverAdapter.ApproverItem();
            item.contact = MoaApplication.getInstance().getCurrentContact();
            item.checked = false;
            approvers.addFirst(item); // 第一个是申请人自己

            // The cashier comes from the detail, so a null cashier there makes checkApprovers ask
            // for one.
            approvalSteps.cashier = detail.cashier;
            adapter.notifyDataSetChanged();
        }
    }

}
