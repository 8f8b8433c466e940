package com.garsadex.pocket.legwork.vo;

/**
 * 外勤详情: 外勤本身 (评论由评论页自己加载)
 */
public class LegWrkDetailVo {

    public LegWrkVo legWrk;
}
