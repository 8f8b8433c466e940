package com.garsadex.pocket.roster.pojo;

/**
 * 在职状态
 */
public enum WorkStatus {
    /** 在职但未激活(从未登录) */
    INIT,
    /** 离职 */
    LEAVE,
    /** 在职且已激活 */
    NORMAL
}
