package com.garsadex.pocket.customer.pojo;

/**
 * 企业自定义的客户/联系人属性: fieldType 0 系统, 1 自定义; ownerType 0 客户, 1 联系人;
 * formType 为 R.array.form_type 的序号; status 1 启用
 */
public class CustomerProperty {

    public long id;
    public String name;
    public int fieldType;
    public int formType;
    public int ownerType;
    public int status;
}
