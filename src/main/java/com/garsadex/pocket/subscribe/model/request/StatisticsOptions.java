/*
 * Six flags, each choosing whether one part of the customer analysis report is requested together
 * with the others.
 */
package com.garsadex.pocket.subscribe.model.request;

/**
 * 客户分析报表中要合并请求的各项
 */
public class StatisticsOptions {

    public boolean customerNumbers;
    public boolean activeCustomers;
    public boolean comRecordTrend;
    public boolean salesOppNumbers;
    public boolean oppComRecordTrend;
    public boolean dayItem;

    /**
     * The constructor takes the booleans in field order, so callers must pass them in exactly this
     * sequence, because swapping two still compiles.
     */
    public StatisticsOptions(boolean customerNumbers, boolean activeCustomers, boolean comRecordTrend,
                             boolean salesOppNumbers, boolean oppComRecordTrend, boolean dayItem) {
        this.customerNumbers = customerNumbers;
        this.activeCustomers = activeCustomers;
        this.comRecordTrend = comRecordTrend;
        this.salesOppNumbers = salesOppNumbers;
        this.oppComRecordTrend = oppComRecordTrend;
        this.dayItem = dayItem;
    }
}
