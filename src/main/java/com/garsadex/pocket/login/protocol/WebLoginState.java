package com.garsadex.pocket.login.protocol;

/**
 * Only two web states exist; LoginResponse.webState uses this type.
 */
public enum WebLoginState {
    WEB_OFFLINE, // web 不在线
    WEB_ONLINE // web 在线
}
