package com.garsadex.pocket.login.protocol;

import com.garsadex.pocket.MoaApplication;

public class SessionInfo {

    public String host; //登录服务器host地址
    public int port; //登录服务器host端口
    public int retryCount; //重试次数
    /**
     * token starts as an empty string and timestamp as 0, never null.
     */
    public String token = ""; //token
    public long timestamp = 0; //时间戳

    /**
     * 本次登录时服务器给出的时间(登录时存在偏好 login_time 中), 未登录过为 0
     */
    public static long getSpTime() {
        return MoaApplication.getInstance().getPreferences().getLong("login_time");
    }
}
