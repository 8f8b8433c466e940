package com.garsadex.pocket.customer.pojo;

/**
 * 客户或联系人的一个字段的设置: 类型(系统字段为 PB_CustmAttrType 的序号, 自定义标签为标签ID),
 * 名称, 是否显示(onOff 1), 是否不可关闭(disable 1), 是否自定义(userDef 1)
 */
public class CustomerAttr {

    public long attrType;
    public String name;
    public int onOff;
    public int disable;
    public int userDef;
}
