/*
 * Stand-in for Facebook Conceal's SharedPrefsBackedKeyChain (see com.facebook.crypto.Entity).
 */
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Keeps one random 128-bit AES key in the app's private preferences, made on first use.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {

	private static final String PREFS = "crypto";
	private static final String CIPHER_KEY = "cipher_key";
	private static final int KEY_LENGTH = 16;
	private static final int IV_LENGTH = 12;

	private final SharedPreferences prefs;
	private final SecureRandom random = new SecureRandom();

	public SharedPrefsBackedKeyChain(Context context) {
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public synchronized byte[] getCipherKey() {
		String stored = prefs.getString(CIPHER_KEY, null);
		if (stored != null) {
			return Base64.decode(stored, Base64.DEFAULT);
		}
		byte[] key = new byte[KEY_LENGTH];
		random.nextBytes(key);
		prefs.edit().putString(CIPHER_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
		return key;
	}

	@Override
	public byte[] getNewIV() {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		return iv;
	}
}
