package com.garsadex.pocket.customer.vo;

import com.garsadex.pocket.customer.net.SimilarCustomerResponse;

/**
 * 新建客户的结果: 建成时 sid 为新客户ID, 有相似客户时 conflict 不为null且未建
 */
public class CustomerSaveResult {

    public long sid;

    public SimilarCustomerResponse conflict;
}
