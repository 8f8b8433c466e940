package com.garsadex.pocket.subscribe.model.response;

/**
 * 一个人 (按部门统计时为一个部门) 在统计时间段内的新增数
 */
public class PersonStatistics {

    /** 人员 pid, 或部门 gid */
    public long id;

    public int total;
}
