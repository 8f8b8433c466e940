/*
 * Search parameters, serialized by Gson field name into the searchReimburse body. limit defaults
 * to 20.
 */
package com.garsadex.pocket.expenses.net.request;

/**
 * 报销单搜索：关键字、起始位置（上一页最后一条的报销单id）、条数
 */
public class ExpenseSearchRequest {
    public String keyword;
    public long offset;
    public int limit = 20;
}
