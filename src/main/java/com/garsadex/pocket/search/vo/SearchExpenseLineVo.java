/*
 * An expense hit as a row; avatarState holds the owner id from the server item.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 报销搜索结果的一行
 */
public class SearchExpenseLineVo {
	public long expenseId;
	public String content;
	public double amount;
	public Contact creator;
	public long avatarState;
}
