/*
 * Flattens a stored Expense into one row of the to-do list.
 */
package com.garsadex.pocket.expenses.vo;

import com.garsadex.pocket.expenses.pojo.Expense;

/**
 * 待办列表中的一条报销单
 */
public class ExpenseLineVo {
    /** 报销单id */
    public long expenseId;
    public String uniqueId;
    public String title;
    public double totalAmount;
    /** 报销人id */
    public String createdBy;
    public long createdTime;
    /** Expense.HANDLE_APPROVE 或 Expense.HANDLE_MINE */
    public int handleType;

    /**
     * Copies fields from the Expense, except that the shown total adds the allowance, for example
     * 120.0 of purchases plus 30.0 allowance gives 150.0.
     */
    public static ExpenseLineVo from(Expense e) {
        ExpenseLineVo vo = new ExpenseLineVo();
        vo.expenseId = e.serverId;
        vo.uniqueId = e.uniqueId;
        vo.title = e.title;
        vo.totalAmount = e.totalAmount + e.assistance;
        vo.createdBy = e.createdBy;
        vo.createdTime = e.createdTime;
        vo.handleType = e.handleType;
        return vo;
    }
}
