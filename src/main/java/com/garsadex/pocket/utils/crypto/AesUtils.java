/*
 * Encrypts UTF-8 text and decrypts bytes with AES. A new Cipher is built on each call, so no
 * cipher state is shared between calls.
 */
package com.garsadex.pocket.utils.crypto;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128（ECB，PKCS5 填充）加解密；密钥为密钥文字的 MD5。失败时抛出 IllegalStateException。
 */
public class AesUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] encrypt(String plain, String key) {
		return run(Cipher.ENCRYPT_MODE, plain.getBytes(UTF8), key);
	}

	public static byte[] decrypt(byte[] cipherText, String key) {
		return run(Cipher.DECRYPT_MODE, cipherText, key);
	}

	private static byte[] run(int mode, byte[] data, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The 16-byte MD5 of the UTF-8 key text becomes the AES key, which gives AES-128
			// whatever the key text's length.
			cipher.init(mode, new SecretKeySpec(HashUtils.hash(key.getBytes(UTF8)), "AES"));
			// Output is padded to a multiple of 16 bytes: 5 plain bytes give 16, and 16 give 32. A
			// wrong key on decrypt usually fails padding and surfaces as IllegalStateException.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
