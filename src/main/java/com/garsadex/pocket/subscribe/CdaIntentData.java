package com.garsadex.pocket.subscribe;

import java.io.Serializable;
import java.util.ArrayList;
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
}
