/*
 * A report holder with no logic: six metrics each have a current count, five of them also have a
 * trend list, and active customers carry a count only.
 */
package com.garsadex.pocket.subscribe.vo;

import java.util.List;

/**
 * 客户分析报表: 本期数与近7期趋势(趋势由早到晚, 最后一项为本期)
 */
public class CusAnalysisVo {

    /** 新增客户 */
    public long newlyCusCount;
    public List<Long> newlyCusTrend;
    /** 客户总数 */
    public long totalCusCount;
    public List<Long> totalCusTrend;
    /** 活跃客户 */
    public long activeCusCount;
    /** 客户跟进记录 */
    public long newlyCusRecordCount;
    public List<Long> comRecordTrend;
    /** 新增销售机会 */
    public long newlySalesCount;
    public List<Long> newlySalesTrend;
    /** 销售机会跟进记录 */
    public long newlySalesRecordCount;
    public List<Long> oppComRecordTrend;
}
