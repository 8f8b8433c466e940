package com.garsadex.pocket.workflow.entity;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.garsadex.pocket.workflow.custom.item.ItemField;

import java.util.List;

/**
 * 审批表单接口返回参数的实体类
 * 
 */
public class ProcessFormEntity {
    /**
     * 审批管理流程类型
     */
    @SerializedName(value = "processTypeId")
    public String processTypeId;
    /**
     * 审批名称
     */
    @SerializedName(value = "processName")
    public String processName;

    /**
     * 创建流程的视图
     */
    @SerializedName(value = "view")
    public List<ItemField> view;

    /**
     * 表单的数据
     */
    @SerializedName(value = "data")
    public JsonObject data;


    /**
     * 数据来源，是用户自定义还是表单拖动定义
     */
    @SerializedName(value = "useCustm")
    public String useCustm = "0";
}
