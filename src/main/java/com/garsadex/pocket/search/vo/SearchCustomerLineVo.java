/*
 * A customer hit as a row: its server id and the converted customer line.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.customer.vo.CustomerLineVo;

/**
 * 客户搜索结果的一行
 */
public class SearchCustomerLineVo {
	public long serverId;
	public CustomerLineVo customer;
}
