/*
 * Stand-in for Facebook Conceal's Crypto (see com.facebook.crypto.Entity): AES-128 in GCM mode via
 * javax.crypto, the entity's name as associated data. Layout of the cipher text: version byte,
 * cipher id byte, 12-byte IV, then the encrypted bytes with their 16-byte tag.
 */
package com.facebook.crypto;

import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.NativeCryptoLibrary;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	private static final byte VERSION = 1;
	private static final byte CIPHER_ID = 1;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final KeyChain keyChain;
	private final NativeCryptoLibrary nativeCryptoLibrary;

	public Crypto(KeyChain keyChain, NativeCryptoLibrary nativeCryptoLibrary) {
		this.keyChain = keyChain;
		this.nativeCryptoLibrary = nativeCryptoLibrary;
	}

	/**
	 * Only IOException comes out here, wrapping any cipher failure; Conceal's own encrypt also
	 * declares KeyChainException and CryptoInitializationException.
	 */
	public byte[] encrypt(byte[] plainText, Entity entity) throws IOException {
		nativeCryptoLibrary.ensureCryptoLoaded();
		byte[] iv = keyChain.getNewIV();
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
					new GCMParameterSpec(TAG_BITS, iv));
			cipher.updateAAD(entity.getBytes());
			byte[] body = cipher.doFinal(plainText);
			byte[] out = new byte[2 + IV_LENGTH + body.length];
			out[0] = VERSION;
			out[1] = CIPHER_ID;
			System.arraycopy(iv, 0, out, 2, IV_LENGTH);
			System.arraycopy(body, 0, out, 2 + IV_LENGTH, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public byte[] decrypt(byte[] cipherText, Entity entity) throws IOException {
		nativeCryptoLibrary.ensureCryptoLoaded();
		if (cipherText == null || cipherText.length < 2 + IV_LENGTH + TAG_BITS / 8) {
			throw new IOException("cipher text too short");
		}
		if (cipherText[0] != VERSION || cipherText[1] != CIPHER_ID) {
			throw new IOException("unknown cipher text version");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
					new GCMParameterSpec(TAG_BITS, cipherText, 2, IV_LENGTH));
			cipher.updateAAD(entity.getBytes());
			return cipher.doFinal(cipherText, 2 + IV_LENGTH, cipherText.length - 2 - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
