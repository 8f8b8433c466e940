/*
 * Holds the string constants used as broadcast Intent actions and as Intent extra keys. Every
 * value starts with AppConstants.TAG, either directly or through PACKAGE_PREFIX, which holds the
 * same value. Actions follow several naming patterns: '.action.' for general actions, '.alert.'
 * for count or status alerts, and bare upper-case names for the rest. Extra keys sit beside the
 * actions they go with. A sender and its receivers must use the same constant, because action
 * filters compare the whole string exactly, case included, and a changed suffix silently stops
 * delivery.
 */
package com.garsadex.pocket.constants;

import com.garsadex.pocket.common.AppConstants;

/**
 * Only static final String fields live here, so the class carries no state and is never needed as
 * an instance.
 */
public class BroadcastActions {

    /**
     * Equal to AppConstants.TAG. Some constants below use this alias and others use
     * AppConstants.TAG directly, but the resulting strings are the same either way.
     */
    public static final String PACKAGE_PREFIX = AppConstants.TAG;

    /**
     * 业务机会列表刷新
     */
    public static final String SALES_OPP_LIST_REFRESH = AppConstants.TAG + ".action.sales_opp_list_refresh";


    /**
     * 工作流 状态变更
     */
    public static final String WORK_FLOW_ENTITY_STATE_CHANGE = AppConstants.TAG + ".action.work_flow_entity_state_change";
    /**
     * 工作流 审批模板变更
     */
    public static final String WORK_FLOW_APPLY_TEMPLATE_CHANGE = AppConstants.TAG + ".action.work_flow_apply_template_change";
    
    /**
     * The suffix joins with an underscore ('.action_finished'), not the '.action.' form used
     * above, and receivers must match this exact text.
     */
    public static final String ACTION_FINISHED =AppConstants.TAG + ".action_finished";
    
    /**
     * 客户个数加载完成
     */
    public static final String ACTION_CUSTM_COUNT_LOADED = AppConstants.TAG + ".action_custm_count_loaded";
    /**
     * 群发用 -- 客户个数
     */
    public static final String EXTRA_MASS_TEXTING_CUSTM_COUNT =AppConstants.TAG + ".extra_mass_texting_custm_count";
    
    /**
     * 群发用 -- 客户类型
     */
    public static final String EXTRA_MASS_TEXTING_CUSTM_TYPE =AppConstants.TAG + ".extra_mass_texting_custm_type";
    /**
     * 群发用 -- 客户标签
     */
    public static final String EXTRA_MASS_TEXTING_CUSTM_LABEL_DOC =AppConstants.TAG + ".extra_mass_texting_custm_label_doc";
    
    /**
     * 通知收件箱数字变化广播标示
     */
    public static final String ALERT_NOTICE_NUMBER = AppConstants.TAG + ".alert.NOTICE_NUMBER";
    /**
     * Count-change alert in the same '.alert.' upper-case pattern as ALERT_NOTICE_NUMBER.
     */
    public static final String ALERT_NOTIFY_NUMBER = AppConstants.TAG + ".alert.NOTIFY_NUMBER";
    /**
     * Another '.alert.' count action; its suffix text is exactly what receivers filter on.
     */
    public static final String ALERT_REPRL_NUMBER = AppConstants.TAG + ".alert.REPRL_NUMBER";
    /**
     * A different string from SIGN_DATA_CHANGED, which has no '.alert.' segment, so a receiver
     * registered for one never gets the other.
     */
    public static final String ALERT_SIGN_NUMBER = AppConstants.TAG + ".alert.SIGN_NUMBER";
    // 工作流 数字变化
    public static final String ALERT_WORKFLOW_NUMBER = AppConstants.TAG + ".alert.WORKFLOWNUMBER";

    // IM未读消息提示
    public static final String ALERT_IM_NUMBER = AppConstants.TAG + ".alert.IM_NUMBER";

    /**
     * Paired with ALERT_HANDLE_IM_ACTIVE below. They are separate actions, so a receiver that
     * needs both must add each one to its filter.
     */
    public static final String ALERT_HANDLE_IM_END = AppConstants.TAG + ".alert.HANDLE_IM_END";

    /**
     * Differs from ALERT_HANDLE_IM_END only in its last word.
     */
    public static final String ALERT_HANDLE_IM_ACTIVE = AppConstants.TAG + ".alert.HANDLE_IM_ACTIVE";
    
    // 考勤更新
    public static final String ALERT_WORKATTENDANCE_CHANGE = AppConstants.TAG + ".alert.WORKATTENDANCE_CHANGE";
    /**
     * Differs from ALERT_WORKATTENDANCE_CHANGE only in its mixed-case last segment
     * ('WORKATTENDANCE_pull'). Action matching is case-sensitive, so this exact casing must be
     * kept.
     */
    public static final String ALERT_WORKATTENDANCE_PULL = AppConstants.TAG + ".alert.WORKATTENDANCE_pull";

    /**
     * 业务产品变化
     */
    public static final String PRODUCE_CHANGE = AppConstants.TAG + ".produce_change";

    /**
     * 工作圈 权限变更
     **/
    public static final String ALERT_WRK_PERMISSION_CHANGE = AppConstants.TAG + ".alert.wrk_permission_CHANGE";
    /**
     * 版本更新
     */
    public static final String NEW_VERSION = AppConstants.TAG + ".NEW_VERSION";

    /**
     * IM消息发送状态广播
     */
    public static final String IM_SEND_STATUS = AppConstants.TAG + ".IMSENDSTATUS";
    
    /**
     * 公告同步广播
     */
    public static final String ALERT_BULLETIN_SYNC = AppConstants.TAG + ".alert.BULLETINSYNC";
    /**
     * 通知状态
     */
    public static final String NOTIFY_STATUS = AppConstants.TAG + ".NOTIFYSTATUS";


    /**
     * Belongs to the '.action.' group whose names are upper case, like the login and socket status
     * actions below.
     */
    public static final String ACTION_POCKET_MAIN = AppConstants.TAG + ".action.POCKET_MAIN";
    /**
     * web登录状态
     */
    public static final String ACTION_WEB_LOGIN_STATUS = AppConstants.TAG + ".action.WEB_LOGIN_STATUS";
    /**
     * 连接状态广播
     */
    public static final String ACTION_SOCKET_CONNECT_STATUS = AppConstants.TAG + ".action.SOCKET_CONNECT_STATUS";
    /**
     * 签到
     */
    public static final String ACTION_SIGN_MAIN = AppConstants.TAG + ".action.SIGN_MAIN";
    /**
     * 考勤
     */
    public static final String ACTION_WORKATTENDANCE = AppConstants.TAG + ".action.workattendance";
    /**
     * 组织加入请求
     */
    public static final String ACTION_JOIN_DOMAIN_REQUEST = AppConstants.TAG + ".action.JOIN_DOMAIN_REQUEST";

    /**
     * IM数据有更新
     */
    public static final String IM_UPDATE = AppConstants.TAG + ".IMUPDATE";
    /**
     * IM订阅有更新
     */
    public static final String IM_SUBSCRIBE_UPDATE = AppConstants.TAG + ".IM_SUBSCRIBE_UPDATE";
    /**
     * Has no '.action.' or '.alert.' segment; the value is just the tag plus '.CHOOSER_UPDATE'.
     */
    public static final String CHOOSER_UPDATE = AppConstants.TAG + ".CHOOSER_UPDATE";

    /**
     * The user and group chat actions differ only in the USER/GROUP word, so a receiver that
     * registers both can branch on the action string.
     */
    public static final String IM_USER_CHAT = AppConstants.TAG + ".IM_USER_CHAT";
    /**
     * Group-chat counterpart of IM_USER_CHAT.
     */
    public static final String IM_GROUP_CHAT = AppConstants.TAG + ".IM_GROUP_CHAT";

    /**
     * 签到数据有变动
     */
    public static final String SIGN_DATA_CHANGED = AppConstants.TAG + ".SIGN_DATA_CHANGED";
    /**
     * 公告数据有变动
     */
    public static final String NOTICE_DATA_CHANGED = AppConstants.TAG + ".NOTICE_DATA_CHANGED";
    /**
     * 通知数据有变动
     */
    public static final String NOTIFY_DATA_CHANGED = AppConstants.TAG + ".NOTIFY_DATA_CHANGED";

    /**
     * 选择群组
     */
    public static final String SELECT_GROUPS = AppConstants.TAG + ".SELECT_GROUPS";

    /**
     * Uses the '.action.' upper-case pattern.
     */
    public static final String ACTION_COMPANY_CHOOSE_DEPARTMENT = AppConstants.TAG + ".action.COMPANY_CHOOSE_DEPARTMENT";
    /**
     * 认证广播
     */
    public static final String ACTION_GARSADEX_VERIFY_MAIN = AppConstants.TAG + ".action.GARSADEX_VERIFY_MAIN";
    //登录广播
    public static final String ACTION_GARSADEX_LOGIN = AppConstants.TAG + ".action.GARSADEX_LOGIN";

    /**
     * Despite the _RECEIVER suffix, this is a plain string value like every other constant here:
     * the tag plus '.MAIN_SLIDE_RECEIVER'.
     */
    public static final String MAIN_SLIDE_RECEIVER = AppConstants.TAG + ".MAIN_SLIDE_RECEIVER";


    /**
     * Same shape as MAIN_SLIDE_RECEIVER, with the receiver-style name carried into the string
     * itself.
     */
    public static final String COLLECTION_CHANGE_RECEIVER = AppConstants.TAG + ".COLLECTION_CHANGE_RECEIVER";

    /**
     * 定位信息广播
     */
    public static final String ACTION_GARSADEX_MAP = AppConstants.TAG + ".action.GARSADEX_MAP";
    /**
     * app更新广播
     */
    public static final String ACTION_APP_UPDATE = AppConstants.TAG + ".action.APP_UPDATE";
    /**
     * Extra key that goes with ACTION_APP_UPDATE. Keys use the '.extra.' segment and the tag
     * prefix, so they stay apart from other keys placed in the same Intent.
     */
    public static final String EXTRA_APP_UPDATE_REASON = AppConstants.TAG + ".extra.APP_UPDATE_REASON";
    /**
     * Second ACTION_APP_UPDATE extra key, built in the same '.extra.' form as
     * EXTRA_APP_UPDATE_REASON.
     */
    public static final String EXTRA_APP_UPDATE_FINISHED_PATH = AppConstants.TAG + ".extra.APP_UPDATE_FINISHED_PATH";

    /**
     * 下载状态变化广播
     */
    public static final String DOWNLOAD_STATUS_CHANGE_RECEIVER = AppConstants.TAG + ".DOWNLOAD_STATUS_CHANGE_RECEIVER";
    /**
     * 同步广播
     */
    public static final String ACTION_SERVICE_GARSADEX_SYNC_DATA = AppConstants.TAG + ".action.SERVICE_GARSADEX_SYNC_DATA";
    /**
     * 自动签到广播
     */
    public static final String ACTION_AUTO_SIGN_IN_ACTION_RECEIVER = AppConstants.TAG + ".action.AUTO_SIGN_IN_ACTION_RECEIVER";
    /**
     * 自动签到闹钟广播
     */
    public static final String ACTION_AUTO_SIGN_IN_ALARM = AppConstants.TAG + ".action.AUTO_SIGN_IN_ALARM";
    /**
     * A different string from ACTION_WORKATTENDANCE and ALERT_WORKATTENDANCE_CHANGE; the three
     * attendance actions never match each other's filters.
     */
    public static final String ACTION_SYNC_WORKATTENDANCE = AppConstants.TAG + ".action.SYNC_WORKATTENDANCE";

    /**
     * 自动签到广播
     */
    public static final String ACTION_AUTO_SIGN_IN_DIED_RECEIVER = AppConstants.TAG + ".action.AUTO_SIGN_IN_DIED_RECEIVER";

    /**
     * 闹铃广播
     */
    public static final String ACTION_CORE_ALARM = AppConstants.TAG + ".action.CORE_ALARM";
    /**
     * 自动签到连接广播
     */
    public static final String ACTION_CORE_CONNECT_AUTO_SIGN_IN = AppConstants.TAG + ".action.CORE_CONNECT_AUTO_SIGN_IN";
    /**
     * 锁屏推送广播
     */
    public static final String ACTION_CORE_CONNECT_LOCK_PUSH = AppConstants.TAG + ".action.CORE_CONNECT_LOCK_PUSH";

    /**
     * 加入的团队变化
     */
    public static final String JOINED_TEAM_CHANGE = AppConstants.TAG + ".JOINED_TEAM_CHANGE";

    /**
     * 客户库同步计数变化
     */
    public static final String ACTION_CUSTM_STORE_SYNC_NB_CHANGE = AppConstants.TAG + ".ACTION_CUSTM_STORE_SYNC_NB_CHANGE";
    
    /**
     * 客户库状态变化
     * {@linkplain #EXTRA_CUSTM_STORE_TYPE}
     */
    public static final String ACTION_CUSTM_STORE_STATUS_CHANGE = PACKAGE_PREFIX
            + ".ACTION_CUSTM_STORE_STATUS_CHANGE";
    /**
     * The value is the tag followed directly by 'EXTRA_CUSTM_STORE_TYPE'. It is the extra that the
     * ACTION_CUSTM_STORE_STATUS_CHANGE doc points to, so always use this constant rather than
     * retyping the key.
     */
    public static final String EXTRA_CUSTM_STORE_TYPE = PACKAGE_PREFIX + "EXTRA_CUSTM_STORE_TYPE";
    /**
     * Uses the bare '.ACTION_...' style of the customer-store actions above, with no '.action.'
     * segment.
     */
    public static final String ACTION_CUSTM_NILLLABLE_SET_CHANGE = AppConstants.TAG + ".ACTION_CUSTM_NILLLABLE_SET_CHANGE";
    /**
     * 未完成任务变化
     */
    public static final String ACTION_UNFINISH_TASK_CHANGES = AppConstants.TAG + ".ACTION_UNFINISH_TASK_CHANGEs";
    /**
     * 任务规则变化
     */
    public static final String ACTION_TASK_RULE_CHANGE =  AppConstants.TAG + ".ACTION_TASK_RULE_CHANGE";
    /**
     * The value is the tag plus '.ACTION_YEAR', in the same bare style.
     */
    public static final String ACTION_YEAR =  AppConstants.TAG + ".ACTION_YEAR";
    /**
     * 位置上传次数变化
     */
    public static final String LEGWORK_LOCATION_TIMES_CHANGE =  AppConstants.TAG + ".LEGWORK_LOCATION_TIMES_CHANGE";
    /**
     * 任务参数
     */
    public static final String EXTRA_TASK_VO = AppConstants.TAG + ".EXTRA_TASK_VO";
    /**
     * One of three task extra keys next to EXTRA_TASK_VO. A receiver reads by exactly these keys
     * whatever the sender put in.
     */
    public static final String EXTRA_TASK_SID = AppConstants.TAG + ".EXTRA_TASK_SID";
    /**
     * Third task extra key, in the same tag-plus-name form.
     */
    public static final String EXTRA_TASK_RULE = AppConstants.TAG + ".EXTRA_TASK_RULE";

    /**
     * 登录页设置头像
     */
    public static final String ACTION_LOGIN_SET_PHOTO =  AppConstants.TAG + ".ACTION_LOGIN_SET_PHOTO";
    
    /**
     * 订阅变化
     */
    public static final String ACTION_SUBSCIBE_CHANGE = AppConstants.TAG + ".ACTION_SUBSCIBE_CHANGE";
    
    /**
     * 日程
     */
    /// 数据变化
    public static final String ACTION_SCHEDULE_CHANGED =  AppConstants.TAG + ".ACTION_SCHEDULE_CHANGED";
    /// 数据变化类型
    public static final String EXTRA_SCHEDULE_CHANGE_TYPE = PACKAGE_PREFIX
            + ".EXTRA.SCHEDULE_CHANGE_TYPE";
    /// 日程相关模块
    public static final String SCHEDULE_RELATED_MODULE = AppConstants.TAG + ".SCHEDULE_RELATED_MODULE";
    /// 日程参数
    public static final String EXTRA_SCHEDULE_VO = PACKAGE_PREFIX
            + ".EXTRA_SCHEDULE_VO";
    /**
     * Built from PACKAGE_PREFIX like EXTRA_SCHEDULE_VO, which gives the same string as prefixing
     * with AppConstants.TAG.
     */
    public static final String EXTRA_SCHEDULE_SID = PACKAGE_PREFIX
            + ".EXTRA_SCHEDULE_SID";
    
    /**
     * 刷新本地消息
     */
    public static final String ACTION_MSG_FRESH_LOCAL = AppConstants.TAG + ".action.msg.freshlocal";
    
    /**
     * 讨论消息加载完成
     */
    public static final String ACTION_DISCUSS_MSG_LOADED = AppConstants.TAG
        + ".action.discuss_msg_loaded";
    
    /**
     * Extra key that goes with ACTION_DISCUSS_MSG_LOADED, using the '.extra.' segment.
     */
    public static final String EXTRA_DISCUSS_MSG =  AppConstants.TAG
        + ".extra.discuss_msg";
    
    /**
     * 回访开关状态变化
     */
    public static final String ACTION_REVISIT_SWITCH_STATE_CHANGED= PACKAGE_PREFIX + ".ACTION_REVISIT_SWITCH_STATE_CHANGED";
    /**
     * Extra key that goes with ACTION_REVISIT_SWITCH_STATE_CHANGED, built from the same
     * PACKAGE_PREFIX.
     */
    public static final String EXTRA_REVISIT_SWITCH_STATE= PACKAGE_PREFIX + ".EXTRA_REVISIT_SWITCH_STATE";
}
