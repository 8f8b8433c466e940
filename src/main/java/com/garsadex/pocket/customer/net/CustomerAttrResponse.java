/*
 * Plain holder of one settings query result: the field list, the label document and the merged
 * switch configuration.
 */
package com.garsadex.pocket.customer.net;

import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;

import java.util.List;

/**
 * 字段设置的查询结果: 字段, 标签, 以及与标签合并后的开关设置
 */
public class CustomerAttrResponse {

    public List<CustomerAttr> attrs;

    public CustomerLabelDoc labelDoc;

    public CustomerAttrConfig attrConfig;
}
