package com.garsadex.pocket.roster.pojo;

/**
 * 群组类型
 */
public enum GroupType {
    /** 组织架构中的部门 */
    ORGAN,
    /** 聊天群组(团队) */
    IM_GROUP,
    /** 工作讨论组 */
    JOB_RELATED,
    /** 客户群 */
    CUSTOMER,
    /** 认证群 */
    AUTHENTICATION
}
