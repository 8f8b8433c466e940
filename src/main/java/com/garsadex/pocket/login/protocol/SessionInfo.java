package com.garsadex.pocket.login.protocol;

public class SessionInfo {

    public String host; //登录服务器host地址
    public int port; //登录服务器host端口
    public int retryCount; //重试次数
    /**
     * token starts as an empty string and timestamp as 0, never null.
     */
    public String token = ""; //token
    public long timestamp = 0; //时间戳
}
