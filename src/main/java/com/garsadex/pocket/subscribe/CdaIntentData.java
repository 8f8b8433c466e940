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
    /** 数据种类(客户、跟进、机会...) */
    public int dataType;
    public int timeType;
    /** 明细列表的种类 */
    public int listType;
    /** 部门筛选 */
    public List<Long> filter = new ArrayList<Long>();
    /** 逐条筛选的对象ID(人员、客户) */
    public List<Long> screenIds = new ArrayList<Long>();
    public List<Long> groupIds = new ArrayList<Long>();
    public List<Long> personIds = new ArrayList<Long>();
    public String personName;
    public boolean hideDepartChoose;
}
