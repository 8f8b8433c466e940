package com.garsadex.pocket.appservice;

/**
 * 服务可操作类型
 * <p/>
 */
public enum ServiceAction {

    /** 自动签到相关的动作 */
    AUTO_SIGN_IN,

    /**
     * 推送相关的动作
     */
    LOCK_PUSH,

    /**
     * 下载服务相关动作
     */
    DOWNLOAD,

    /** 服务维护相关的动作 */
    MAINTAIN,

}
