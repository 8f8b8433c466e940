/*
 * Mutable request holder with session id, nonce, account, expire time, endpoint type and
 * auto-login flag.
 */
package com.garsadex.pocket.login.protocol;

public class LoginRequest {

    public String sessionId;
    public String nonce; //一次性随机数
    public String account; //账号
    public long expireTime; //提交时间戳
    public LoginProtobufNet.FindPasswordType endpoint; //终端类型
    public boolean autoLogin = true; //标识是否自动登录
}
