/*
 * Turns preference keys into Base64 text and preference values into Conceal-encrypted bytes, and
 * turns stored text back into plaintext bytes. encodeText and encodeBytes only Base64-encode.
 * encrypt and decrypt build a Crypto over a keychain kept in the application's SharedPreferences
 * and bind each ciphertext to one Entity, so decrypt succeeds only on output that encrypt produced
 * with that same entity. Writers chain encrypt then encodeBytes, and decrypt undoes both steps.
 */
package com.garsadex.pocket.utils.prefs;

import android.text.TextUtils;
import android.util.Base64;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;

/**
 * 文件描述：存储到SharedPreferences的键值的Base64编码及加解密工具
 *
 */
public class ConcealUtil {

	public static final com.facebook.crypto.util.SystemNativeCryptoLibrary keyEntity = new com.facebook.crypto.util.SystemNativeCryptoLibrary();

	/**
	 * 对一个字符串的文字进行base64处理
	 */
	public static String encodeText(String key){
		// A null or empty key yields an empty string, not null.
		String encodeStr = "";
		if(TextUtils.isEmpty(key)){
			AppLogger.log("ConcealUtil", "key is null");
			return encodeStr;
		}

		//进行编码
		byte[] strBytes = key.getBytes();
		// The output is deterministic, so the same key always maps to the same stored name; for
		// example "a" becomes "YQ==".
		encodeStr = Base64.encodeToString(strBytes, Base64.NO_WRAP);

		return encodeStr;
	}

	/**
	 * 对字符串进行加密处理
	 */
	public static byte[] encrypt(String key){
		if(TextUtils.isEmpty(key)){
			AppLogger.log("ConcealUtil", "key is null");
			// A null result here becomes an empty string once it is passed through encodeBytes.
			return null;
		}

		String publicKey = "ENTITY_SECRET_PLACEHOLDER";
		Crypto crypto = new Crypto(new com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain(MoaApplication.getInstance()), keyEntity);

		Entity entity = new Entity(publicKey);
        byte[] input = key.getBytes();
        byte[] encryptBytes = null;
        try {
			// Any failure is logged and null is returned, so callers must handle a null result.
			encryptBytes = crypto.encrypt(input, entity);
		} catch (Exception e) {
			AppLogger.log("ConcealUtil", e);
		}
        return encryptBytes;
	}

	/**
	 * 把加密后的字节数组用base64编码下方便存储到xml
	 */
	public static String encodeBytes(byte[] encodeBytes){
		String encodeStr = "";
		if(encodeBytes == null){
			AppLogger.log("ConcealUtil", "key is null");
			return encodeStr;
		}

		//进行编码
		encodeStr = Base64.encodeToString(encodeBytes, Base64.NO_WRAP);

		return encodeStr;
	}

	/**
	 * 对base64编码的加密字符串进行解密处理
	 */
	public static byte[] decrypt(String key){
		if(TextUtils.isEmpty(key)){
			AppLogger.log("ConcealUtil", "key is null");
			return null;
		}
		Crypto crypto = new Crypto(new com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain(MoaApplication.getInstance()), keyEntity);
		String publicKey = "ENTITY_SECRET_PLACEHOLDER";
		// This must be the same entity that encrypt used, or decryption fails and null is
		// returned.
		Entity entity = new Entity(publicKey);
		byte[] decryptBytes = null;
		try {
			// Bad Base64 lands in the same catch, so it also gives null.
			byte[] middle = Base64.decode(key, Base64.DEFAULT);
			decryptBytes = crypto.decrypt(middle, entity);
		} catch (Exception e) {
			AppLogger.log("ConcealUtil", e);
		}
		return decryptBytes;
	}
}
