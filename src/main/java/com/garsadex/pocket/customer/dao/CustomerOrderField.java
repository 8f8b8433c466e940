/*
 * Columns the customer list can sort on, pairing each SQL column name with timeOf, which reads the
 * matching timestamp from a Customer.
 */
package com.garsadex.pocket.customer.dao;

import com.garsadex.pocket.customer.pojo.Customer;

/**
 * 客户列表排序所依据的列
 */
public enum CustomerOrderField {

    CREATE_TIME("create_time"),
    MODIFY_TIME("modify_time"),
    FOLLOW_TIME("follow_time");

    public final String column;

    CustomerOrderField(String column) {
        this.column = column;
    }

    public long timeOf(Customer c) {
        switch (this) {
            case MODIFY_TIME:
                return c.modifyTime;
            case FOLLOW_TIME:
                return c.followTime;
            // CREATE_TIME reaches this branch.
            default:
                return c.createTime;
        }
    }
}
