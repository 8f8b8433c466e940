package com.garsadex.pocket.customer.search;

/**
 * 客户搜索范围: 我跟进的, 抄送给我(可查看)的
 */
public enum CustomerSearchType {
    FOLLOW,
    CC_TO_ME
}
