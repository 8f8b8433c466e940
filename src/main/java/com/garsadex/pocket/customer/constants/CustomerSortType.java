/*
 * Sort options for the customer list, each bound to the CustomerOrderField column it orders by.
 */
package com.garsadex.pocket.customer.constants;

import com.garsadex.pocket.customer.dao.CustomerOrderField;

/**
 * 客户列表排序方式
 */
public enum CustomerSortType {

    /** 默认: 按创建时间 */
    DEFAULT(CustomerOrderField.CREATE_TIME),
    CREATE_TIME(CustomerOrderField.CREATE_TIME),
    /** 按跟进时间(我跟进的) */
    FOLLOW_TIME(CustomerOrderField.FOLLOW_TIME),
    MODIFY_TIME(CustomerOrderField.MODIFY_TIME),
    /**
     * Maps to the same follow_time column as FOLLOW_TIME, so the column alone cannot tell the two
     * options apart.
     */
    LAST_FOLLOW_TIME(CustomerOrderField.FOLLOW_TIME),
    /** 离我最近 */
    NEAR_BY(CustomerOrderField.CREATE_TIME);

    public final CustomerOrderField orderField;

    CustomerSortType(CustomerOrderField orderField) {
        this.orderField = orderField;
    }
}
