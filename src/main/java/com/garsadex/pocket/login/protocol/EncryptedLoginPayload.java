/*
 * Mutable holder for login-info ciphertext plus the cipher name, IV, key and algorithm describing
 * it.
 */
package com.garsadex.pocket.login.protocol;

import java.util.List;

public class EncryptedLoginPayload {

    public int version;
    public String cipherName;
    public String iv;
    public EncryptAlgorithm algorithm; //对登录信息的加密算法
    public String key;
    public byte[] cipherData; // 用户登录信息密文
    /**
     * Has no default, so it is null until assigned.
     */
    public List<String> extraTags;

    public enum EncryptAlgorithm {
        PBALGO_NONE, // 不进行加密
        PBALGO_AES // AES加密
    }
}
