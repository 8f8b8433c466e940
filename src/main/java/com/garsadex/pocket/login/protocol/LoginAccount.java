/*
 * Mutable holder pairing a username with a password, both plain strings.
 */
package com.garsadex.pocket.login.protocol;

public class LoginAccount {

    public String username; //用户名
    public String password; //密码
}
