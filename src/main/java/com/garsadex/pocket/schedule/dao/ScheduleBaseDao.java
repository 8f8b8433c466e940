package com.garsadex.pocket.schedule.dao;

import com.garsadex.pocket.common.dao.BaseDao;
import com.garsadex.pocket.schedule.pojo.Schedule;

import java.sql.SQLException;
import java.util.List;

/**
 * 日程dao接口
 */
public abstract class ScheduleBaseDao extends BaseDao<Schedule> {

    /**
     * 查询有效的日程列表 type: 1 = 只查自己创建的日程; 2 = 只查 quit_status 为 2 的日程
     */

    public abstract List<Schedule> listValid(int type) throws SQLException;

    /**
     * 通过日程可能的提醒时间查询无效的日程列表 sTime=0时间，总是应该大于！
     */

    public abstract List<Schedule> listInvalidByScheduleTime(int type, long sTime, long limit) throws SQLException;

    /**
     * 查询有效同步同步日程
     */

    public abstract List<Schedule> listValidByRelateServer(long id, int type) throws SQLException;

    /**
     * 查询无效同步同步日程
     * 
     * @param sTime
     *            0=大于,非0=小于等于
     */

    public abstract List<Schedule> listInvalidByAwokeTime(long id, int type, long sTime, long limit) throws SQLException;

}
