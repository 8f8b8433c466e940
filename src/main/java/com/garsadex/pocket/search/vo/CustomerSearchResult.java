/*
 * Carries one page of server customer search and converts the search scope to and from its int
 * code.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.search.CustomerSearchType;

import java.util.List;

/**
 * 服务器客户搜索的一页。searchType 为服务器当前搜到的范围(CustomerSearchType 的编码), 下一页从这个范围接着搜;
 * hasMore 为 1 表示已经到底。
 */
public class CustomerSearchResult {
	public int searchType;
	public List<Customer> customers;
	public int hasMore;

	/**
	 * The code is the enum ordinal; null maps to 0, the first constant's code.
	 */
	public static int codeOf(CustomerSearchType type) {
		return type == null ? 0 : type.ordinal();
	}

	/**
	 * Codes below 0 or at values.length and above fall back to FOLLOW.
	 */
	public static CustomerSearchType fromCode(int code) {
		CustomerSearchType[] values = CustomerSearchType.values();
		return code >= 0 && code < values.length ? values[code] : CustomerSearchType.FOLLOW;
	}
}
