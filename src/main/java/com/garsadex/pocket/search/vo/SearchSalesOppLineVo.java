/*
 * Plain data holder for one sales opportunity hit in search results, with public fields and no
 * checks.
 */
package com.garsadex.pocket.search.vo;

/**
 * 销售机会搜索结果的一行
 */
public class SearchSalesOppLineVo {
	public long id;
	public String name;
	public double price;
	public String customerName;
}
