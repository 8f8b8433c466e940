/*
 * Holds one page of field-visit statistics. The caller sends queryKey and nextPage back unchanged
 * to fetch the following page, and nextPage 0 ends the paging.
 */
package com.garsadex.pocket.legwork.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 外勤统计的一页: 每人的外勤次数(由多到少), 总次数与人数; nextPage 为0表示没有下一页
 */
public class LegworkStatVo {

    public static class StatItem {
        public long contactSid;
        public String name;
        public String thumbLabel;
        public int count;
    }

    /** 本次统计的条件, 翻页时原样带回 */
    public String queryKey;
    public List<StatItem> items = new ArrayList<StatItem>();
    public int totalCount;
    public int personCount;
    public int nextPage;
}
