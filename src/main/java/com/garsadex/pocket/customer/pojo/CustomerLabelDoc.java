/*
 * Two-level label document, stored and sent as JSON and passed as a fragment argument through
 * Serializable. Records compare and hash by label id alone, so sets and map keys treat two records
 * for the same label as one, whatever children they hold.
 */
package com.garsadex.pocket.customer.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户标签: 两级, 标签分类(labelRecords)下挂标签(childCustomerLabels)
 */
public class CustomerLabelDoc implements Serializable {

    public static class CustomerLabel implements Serializable {
        public long id;
        public String name;

        public CustomerLabel() {
        }

        public CustomerLabel(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class CustomerLabelRecord implements Serializable {
        public CustomerLabel customerLabel;
        /**
         * Starts empty rather than null.
         */
        public List<CustomerLabelRecord> childCustomerLabels = new ArrayList<CustomerLabelRecord>();
        /** 是否为二级标签 */
        public boolean isChild;

        /**
         * 同一标签(按标签ID)即相等, 不比较子标签
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CustomerLabelRecord)) {
                return false;
            }
            CustomerLabel other = ((CustomerLabelRecord) o).customerLabel;
            if (customerLabel == null || other == null) {
                // Two records without a label are equal; a record with a label never equals one
                // without.
                return customerLabel == other;
            }
            return customerLabel.id == other.id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the way Long.hashCode does, consistent with equals;
            // a record without a label hashes to 0.
            return customerLabel == null ? 0 : (int) (customerLabel.id ^ (customerLabel.id >>> 32));
        }

        /**
         * 标签名称, 筛选栏按它显示一行
         */
        @Override
        public String toString() {
            return customerLabel == null ? "" : customerLabel.name;
        }
    }

    public List<CustomerLabelRecord> labelRecords = new ArrayList<CustomerLabelRecord>();
}
