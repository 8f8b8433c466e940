/*
 * Serializable set of customer analysis query settings passed between screens; ofCard derives the
 * time range from a card.
 */
package com.garsadex.pocket.subscribe;

import com.garsadex.pocket.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 客户分析页面之间传递的查询条件: 时间段、统计维度、部门与人员的筛选
 */
public class CdaIntentData implements Serializable {

    /** 统计时间段 */
    public long startTime;
    public long endTime;
    /** 直方图的起止时间 */
    public long beginTime;
    /** 报表所在的日期与其结束 */
    public long date;
    public long endDate;
    /** 1 日, 2 周, 3 月 */
    public int dateType;
    /** 数据种类: 1 客户, 2 客户跟进, 3 销售机会, 4 机会跟进 */
    public int dataType;
    public int timeType;
    /** 部门筛选 */
    public List<Long> filter = new ArrayList<Long>();
    /** 逐条筛选的对象ID(人员、客户) */
    public List<Long> screenIds = new ArrayList<Long>();
    public String personName;
    public boolean hideDepartChoose;

    /**
     * 客户分析卡片所报的时间段: 卡片的 timeType 给出日、周(周一起)或月, 报的是收到卡片之前那一整段,
     * 如同日报列表里的一天.
     */
    public static CdaIntentData ofCard(String timeType, long cardTime) {
        CdaIntentData data = new CdaIntentData();
        // Unknown or null card types fall back to daily.
        data.dateType = "customersMonthStatistics".equals(timeType) ? 3 : "customerWeekStatistics".equals(timeType) ? 2 : 1;
        Calendar end = DateUtils.getDay(cardTime);
        // Monday is set as the first day of the week, so setting DAY_OF_WEEK moves to the Monday
        // of that week.
        end.setFirstDayOfWeek(Calendar.MONDAY);
        int field = Calendar.DAY_OF_YEAR;
        if (data.dateType == 2) {
            end.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            field = Calendar.WEEK_OF_YEAR;
        } else if (data.dateType == 3) {
            end.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.MONTH;
        }
        data.endDate = data.endTime = end.getTimeInMillis();
        // Stepping back one unit from the start of the current period gives the previous full
        // period. For example, for a monthly card dated the 15th, the end is the 1st of that month
        // and the start is the 1st of the month before.
        end.add(field, -1);
        data.date = data.startTime = end.getTimeInMillis();
        return data;
    }
}
