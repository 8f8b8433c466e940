package com.garsadex.pocket.roster.pojo;

/**
 * 在职状态
 */
public enum WorkStatus {
    /** 在职 */
    INIT,
    /** 离职 */
    LEAVE
}
