package com.garsadex.pocket.roster.activity.recommend;

/**
 * 一次推荐查询的结果: 已推荐成功的人数, 以及服务端更新过的配置(没有更新时为 null)
 */
public class RecommendResult {

    public int count;

    public RecommendInfo recommendInfo;
}
