/*
 * Answers to-do questions about reimbursements from local data and restores a deleted
 * reimbursement on the server. The counts and the pending list come from ExpenseDao by handle
 * type, the permission check scans the cached approval settings from ApprovalConfigService without
 * any network call, and the restore calls recoverProcess on a new thread.
 */
package com.garsadex.pocket.expenses.service;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.BooleanResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.dao.ExpenseDao;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.vo.ApprovalConfigVo;
import com.garsadex.pocket.expenses.vo.ExpenseLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销待办的统计，以及恢复已删除的报销单
 */
public class ExpenseStats {

    /** 需要我处理的报销单 */
    public static class PendingExpenses {
        public List<ExpenseLineVo> lines;
    }

    /** 我发起的、需要我处理的报销单数 */
    public static int getTodoCount() {
        // The DAO count is a long and is narrowed to int here.
        return (int) ExpenseDao.getInstance().countByHandleType(Expense.HANDLE_MINE);
    }

    /** 待我审批的报销单数 */
    public static int getApproveTodoCount() {
        return (int) ExpenseDao.getInstance().countByHandleType(Expense.HANDLE_APPROVE);
    }

    /**
     * 我是否在报销审批步骤中（审批人或出纳），依据缓存的审批设置；没有缓存时为 false
     */
    public static BooleanResult<Boolean> checkApprovePermission() {
        BooleanResult<Boolean> result = new BooleanResult<Boolean>();
        // Uses only the cache, so before fetchRemote has stored settings, or when they fail to
        // parse, the answer is false.
        ResultCallback.CallbackResult<ApprovalConfigVo> cached = ApprovalConfigService.fetchCached();
        long me = MoaApplication.getInstance().getCurrentUserId();
        boolean approver = false;
        if (cached != null && cached.data != null && cached.data.approvalSteps != null) {
            if (cached.data.approvalSteps.approvers != null) {
                for (Contact c : cached.data.approvalSteps.approvers) {
                    // Matches the current user by server id; the loop keeps scanning after a
                    // match, which does not change the result.
                    if (c != null && c.serverId == me) {
                        approver = true;
                    }
                }
            }
            Contact cashier = cached.data.approvalSteps.cashier;
            // Being the cashier alone is enough: a user who is cashier but not an approver still
            // gets true.
            if (cashier != null && cashier.serverId == me) {
                approver = true;
            }
        }
        result.data = approver;
        return result;
    }

    public static PendingExpenses queryPendingExpenses() {
        PendingExpenses pending = new PendingExpenses();
        pending.lines = new ArrayList<ExpenseLineVo>();
        // Each pending Expense becomes one row in DAO order; ExpenseLineVo.from adds the allowance
        // into the shown total.
        for (Expense e : ExpenseDao.getInstance().queryPending()) {
            pending.lines.add(ExpenseLineVo.from(e));
        }
        return pending;
    }

    /**
     * 恢复已删除的报销单（报销单即其审批流程：recoverProcess）；在后台线程请求，回调也在后台线程
     */
    public static void restoreExpense(final long processInstId, final ResultCallback2<Long> callback) {
        new Thread("ExpenseStats.restoreExpense") {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                body.addProperty("processInstId", processInstId);
                ExpenseNetService.Result r = ExpenseNetService.call("recoverProcess", body);
                if (r.success) {
                    // The callback gets back the same process id that was sent.
                    callback.onSuccess(processInstId, null);
                } else {
                    callback.onFailure(r.errorCode);
                }
            }
        }.start();
    }
}
