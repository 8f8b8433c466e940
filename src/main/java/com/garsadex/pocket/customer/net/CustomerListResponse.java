/*
 * totalCount counts all matches, while customers holds only this page.
 */
package com.garsadex.pocket.customer.net;

import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.List;

/**
 * 一页客户及总数
 */
public class CustomerListResponse {

    public List<CustomerLineVo> customers;

    public int totalCount;
}
