package com.garsadex.pocket.salesopp.vo;

/**
 * 可见范围的一项(历史里的 JSON 值), 显示其名称
 */
public class VisibleRangeVo {

    public long id;

    public int type;

    public String name;
}
