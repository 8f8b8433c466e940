package com.garsadex.pocket.roster.pojo;

/**
 * 联系人与群组的关系
 */
public enum ContactRelatedType {
    /** 部门成员 */
    Related_Organ,
    /** 群组成员 */
    Related_Group
}
