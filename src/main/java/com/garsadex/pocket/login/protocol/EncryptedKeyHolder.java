/*
 * Mutable holder whose single public field carries key bytes after encryption.
 */
package com.garsadex.pocket.login.protocol;

public class EncryptedKeyHolder {

    /**
     * 加密后的key bytes
     */
    public byte[] keyBytes;
}
