/*
 * Carries the customer field settings as six lists, each initialised empty so a consumer can
 * iterate them without null checks; the class holds data only and fills nothing itself.
 */
package com.garsadex.pocket.customer.vo;

import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户字段设置: 可开关的字段, 固定字段, 标签字段, 标签, 以及客户与联系人的自定义属性
 */
public class CustomerAttrVo {

    public List<CustomerAttr> attrs = new ArrayList<CustomerAttr>();
    public List<CustomerAttr> fixedAttrs = new ArrayList<CustomerAttr>();
    public List<CustomerAttr> labelAttrs = new ArrayList<CustomerAttr>();
    public List<CustomerLabelDoc.CustomerLabelRecord> labelRecords = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
    public List<CustomerProperty> customerProperties = new ArrayList<CustomerProperty>();
    public List<CustomerProperty> contactProperties = new ArrayList<CustomerProperty>();
}
