/*
 * Scenes a chooser can be opened for, such as creating or editing a chat room, forwarding,
 * starting chats, choosing contacts or departments, or handing over admin rights; TYPE_NONE relies
 * on custom option flags.
 */
package com.garsadex.pocket.roster.activity.chooser.option;

public enum ChooserScene {

    /**
     * 未知场景,使用自定义的一些可选性参数来进行选择
     */
    TYPE_NONE,

    /***
     * 微聊，创建聊天室
     */
    TYPE_GROUP_NEW,

    /***
     * 微聊，编辑已有聊天室
     */
    TYPE_GROUP_EXIST,

    /***
     * 微聊，微应用消息转发
     */
    TYPE_WORKFLOW,

    /***
     * 微信，发起群聊
     */
    TYPE_GROUP_CHAT,

    /***
     * 微信，发起单聊
     */
    TYPE_USER_CHAT,

    TYPE_TRANSFORM_GROUP_CHAT,

    TYPE_SELECT_CONTACT,
    
    /* 将组织人员中常用人员选取  */
    TYPE_FAVORITE_CONTACT,
    
    /*移交管理员权限*/
    TYPE_MOVE_ADMIN_RIGHT,
    
    /* 选择部门 */
    TYPE_CHOOSE_DEPTMENT,
    
}
