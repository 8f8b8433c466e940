package com.garsadex.pocket.salesopp.vo;

/**
 * 编辑理由: text 为显示的文字, position 为修改地图位置时的位置 JSON({"addr":...,"lat":...,"lng":...})
 */
public class HistoryReasonVo {

    public String text;

    public String position;
}
