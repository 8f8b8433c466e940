/*
 * Holds one label and its value from an approval; value stays an empty string when the JSON omits
 * it.
 */
package com.garsadex.pocket.workflow.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 
 * 该条审批留下Map标签键值对的值
 * 
 */
public class LabelValue {
    @SerializedName(value = "label")
    public String label;
    @SerializedName(value = "value")
    public String value = "";

}
