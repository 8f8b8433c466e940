/*
 * Search reply parsed by Gson from the "data" object.
 */
package com.garsadex.pocket.expenses.net.response;

import java.util.List;

/**
 * 报销单搜索结果
 */
public class ExpenseSearchResponse {
    /**
     * Null when the reply has no "items" field.
     */
    public List<Item> items;

    /** 一条搜索到的报销单 */
    public static class Item {
        /** 报销单（流程实例）id */
        public long expenseId;
        /** 报销人id */
        public long ownerId;
        /** 报销单标题 */
        public String content;
        /** 金额 */
        public double amount;
    }
}
