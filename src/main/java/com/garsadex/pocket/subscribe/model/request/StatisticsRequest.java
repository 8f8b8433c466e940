package com.garsadex.pocket.subscribe.model.request;

import java.util.List;

/**
 * 一个统计时间段 [startTime, endTime), 可按部门 (gids) 和人员 (pids) 过滤; 为 null 时不过滤
 */
public class StatisticsRequest {

    public long startTime;
    public long endTime;
    public List<Long> gids;
    public List<Long> pids;

    public StatisticsRequest(long startTime, long endTime, List<Long> gids, List<Long> pids) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.gids = gids;
        this.pids = pids;
    }
}
