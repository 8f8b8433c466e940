/*
 * Plain holder with public fields and no logic. fieldValues starts as an empty LinkedHashMap, so
 * its entries keep the order in which they were put.
 */
package com.garsadex.pocket.salesopp.vo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑历史列表的一行: 谁在何时做了哪些改动, 以及填写的理由
 */
public class HistoryItemVo {

    public long userId;

    public String userName;

    public String time;

    public List<String> descriptions;

    /** 新增字段的说明 -> 原始值(只有地图位置保留) */
    public Map<String, String> fieldValues = new LinkedHashMap<String, String>();

    public HistoryReasonVo reason;
}
