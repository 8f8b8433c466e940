package com.garsadex.pocket.roster.pojo;

/**
 * 账号类型
 */
public enum PidType {
    /** 普通成员 */
    PERSONAL,
    /** 管理员 */
    ADMIN,
    /** 公众号 */
    PUBLIC,
    /** 订阅号 */
    SUBSCRIPTION
}
