/*
 * A plain holder; TimeLineVo.Converter copies both fields into its rows.
 */
package com.garsadex.pocket.subscribe.model.response;

/**
 * 客户分析的一天: 当天零点与当天的报表是否已读
 */
public class CustomerStatistics {

    public long time;

    public boolean read;
}
