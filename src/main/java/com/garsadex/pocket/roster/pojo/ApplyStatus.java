package com.garsadex.pocket.roster.pojo;

/**
 * 加入公司申请的处理状态
 */
public enum ApplyStatus {
    /** 待处理 */
    WAITING,
    /** 已同意 */
    ACCEPT,
    /** 已拒绝 */
    REJECT
}
