/*
 * Plain holder of a version number and the attribute settings it versions.
 */
package com.garsadex.pocket.customer.net;

import com.garsadex.pocket.customer.pojo.CustomerAttr;

import java.util.List;

/**
 * 保存在个人设置里的字段开关及其版本
 */
public class CustomerAttrConfig {

    public int version;

    public List<CustomerAttr> attrs;
}
