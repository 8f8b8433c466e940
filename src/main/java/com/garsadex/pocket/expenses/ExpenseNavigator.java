package com.garsadex.pocket.expenses;

import android.content.Context;

import com.garsadex.pocket.IntentLauncher;

/**
 * 打开报销相关的界面
 */
public class ExpenseNavigator {

    /**
     * 报销单详情：报销单即其审批流程，打开流程审批页
     *
     * @param expenseId 报销单（流程实例）id
     * @param showDiscuss 是否显示讨论入口
     * @param source 来源
     */
    public static void openExpenseDetail(Context context, long expenseId, boolean showDiscuss, String source) {
        IntentLauncher.WorkflowNavigator.openApprovalFull(context, String.valueOf(expenseId), "", "", showDiscuss,
                source);
    }
}
