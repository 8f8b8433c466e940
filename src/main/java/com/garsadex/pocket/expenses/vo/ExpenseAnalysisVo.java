/*
 * Carries the rows of an expense analysis, one per purchase type plus an allowance row, each with
 * its amount and share of the total.
 */
package com.garsadex.pocket.expenses.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用分析：按消费类型汇总的金额及占比（补助单独一项）
 */
public class ExpenseAnalysisVo {

    public static class ExpenseAnalysisItem {
        public PurchaseTypeVo type;
        /** 金额（元） */
        public double amount;
        /** 占总额的百分比，如 12.5 */
        public double percent;
        /** 是否为补助一项 */
        public boolean isAssistance;
    }

    /**
     * Starts as an empty list, so callers can add rows without a null check.
     */
    public List<ExpenseAnalysisItem> items = new ArrayList<ExpenseAnalysisItem>();
}
