/*
 * A plain result holder: subscriptions are split by state into two lists, while deletions carry
 * only IDs.
 */
package com.garsadex.pocket.subscribe.model.result;

import com.garsadex.pocket.subscribe.model.Subscribe;

import java.util.List;

/**
 * 订阅号同步结果: 已订阅、已退订的记录, 以及服务端已删除的订阅号ID
 */
public class SubscribeSyncResult {

    public List<Subscribe> subs;

    public List<Subscribe> unsubs;

    public List<Long> delIds;
}
