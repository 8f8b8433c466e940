package com.garsadex.pocket.roster.vo;

import com.garsadex.pocket.protobuf.PB_PersonDataStatusDetail;

import java.util.List;

/**
 * 公司(域)的设置, 以 JSON 存在个人配置中
 */
public class DomainSetting {

    /** 隐藏 */
    public static final int HIDE = 1;

    /** 显示 */
    public static final int VISIBLE = 0;

    /** 设置的版本, 0 表示需要重新同步 */
    public long version;

    /** 组织类型的称呼(公司、学校…) */
    public String type;

    /** 是否隐藏成员的号码, HIDE 或 VISIBLE */
    public int hideContentNumber;

    /** 是否为 VIP 公司, 1 为是 */
    public int vip;

    /** 成员资料中各项的显示状态 */
    public PersonDataStatus personDataStatus;

    /**
     * 成员资料各项(以 key 区分)的显示状态
     */
    public static class PersonDataStatus {
        public List<PB_PersonDataStatusDetail> details;
    }
}
