package com.garsadex.pocket.roster.activity.chooser;

/**
 * 选择器的用途: 决定列表中能选什么
 */
public enum ChooserType {
    /** 选人 */
    TYPE_CHOOSE_PERSON_NORMAL,
    /** 选人发起聊天 */
    TYPE_CHOOSE_PERSON_CHAT,
    /** 选群组/部门 */
    TYPE_CHOOSE_GROUP,
    /** 只选一个部门 */
    TYPE_CHOOSE_DEPART_SINGLE,
    /** 人员和部门混选 */
    TYPE_CHOOSE_MIX,
    /** 按调用方给的人员列表选择 */
    TYPE_CHOOSE_CUSTOMIZE,
    /** 选择考勤的人员和部门 */
    TYPE_CHOOSE_WORKATTENDANCE
}
