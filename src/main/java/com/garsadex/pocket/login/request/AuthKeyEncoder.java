/*
 * Encodes and decodes the AUTH credentials block. encode packs the account, the password digest
 * and the seed into one byte array with DataOutputStream. It encrypts the block only when the
 * algorithm is PBALGO_AES. decode reads the same layout back and returns null on any failure. Both
 * directions share cipher, which uses the 16-byte MD5 of the seed as an AES-128 key. For example,
 * a 40-byte block encrypts to 48 bytes and a 48-byte block to 64, because PKCS5 always adds 1 to
 * 16 bytes of padding.
 */
package com.garsadex.pocket.login.request;

import com.garsadex.pocket.login.protocol.EncryptedKeyHolder;
import com.garsadex.pocket.login.protocol.EncryptedLoginPayload;
import com.garsadex.pocket.utils.crypto.HashUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 认证（AUTH）数据的编码：登录（LOGIN）返回的种子和算法决定如何加密帐号与密码。
 * <pre>
 * 明文 = short 帐号长度, 帐号(UTF-8), short 摘要长度, HashUtils.hash(密码), 种子
 * PBALGO_NONE：即明文；PBALGO_AES：AES/ECB/PKCS5Padding，密钥为 MD5(种子)
 * </pre>
 * 密码与修改密码时一样只以摘要发送；服务端按同样的格式解开并核对种子。
 */
public class AuthKeyEncoder {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** 解开后的认证数据 */
	public static class AuthData {
		/**
		 * The account field is decoded from UTF-8, passwordHash is taken as sent, and seed holds
		 * every byte left after the hash.
		 */
		public String account;
		public byte[] passwordHash;
		public byte[] seed;
	}

	/**
	 * 用登录应答（payload 的 cipherData 为种子，algorithm 为算法）加密帐号与密码
	 */
	public static EncryptedKeyHolder encode(String account, String password, EncryptedLoginPayload payload)
			throws GeneralSecurityException {
		// A missing seed is treated as empty, so no seed bytes are appended to the block.
		byte[] seed = payload.cipherData == null ? new byte[0] : payload.cipherData;
		byte[] hash = HashUtils.hash(password.getBytes(UTF8));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);
		try {
			byte[] a = account.getBytes(UTF8);
			// Each length is written as 2 big-endian bytes and read back unsigned by decode, so
			// lengths from 0 to 65535 round-trip.
			out.writeShort(a.length);
			out.write(a);
			out.writeShort(hash.length);
			out.write(hash);
			// The seed goes last with no length prefix, because decode simply takes all the
			// remaining bytes.
			out.write(seed);
		} catch (IOException e) {
			// The stream writes to memory, so this branch is not expected to run. It exists to
			// satisfy the checked IOException.
			throw new IllegalStateException(e);
		}
		byte[] plain = bo.toByteArray();
		EncryptedKeyHolder holder = new EncryptedKeyHolder();
		// Any algorithm other than PBALGO_AES sends the plain block unchanged.
		holder.keyBytes = payload.algorithm == EncryptedLoginPayload.EncryptAlgorithm.PBALGO_AES
				? cipher(Cipher.ENCRYPT_MODE, seed, plain) : plain;
		return holder;
	}

	/**
	 * 按种子和算法解开认证数据；格式不对时返回 null
	 */
	public static AuthData decode(byte[] keyBytes, byte[] seed, boolean aes) {
		try {
			// With the wrong seed, decryption usually fails its padding check with a
			// GeneralSecurityException, and the method returns null.
			byte[] plain = aes ? cipher(Cipher.DECRYPT_MODE, seed, keyBytes) : keyBytes;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			AuthData d = new AuthData();
			// Input that is too short for a declared length ends in an EOFException, which also
			// returns null.
			byte[] a = new byte[in.readUnsignedShort()];
			in.readFully(a);
			d.account = new String(a, UTF8);
			d.passwordHash = new byte[in.readUnsignedShort()];
			in.readFully(d.passwordHash);
			// For a ByteArrayInputStream, available() is exactly the number of unread bytes, so
			// the seed takes the rest of the block.
			d.seed = new byte[in.available()];
			in.readFully(d.seed);
			return d;
		} catch (IOException e) {
			return null;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	private static byte[] cipher(int mode, byte[] seed, byte[] data) throws GeneralSecurityException {
		// An MD5 digest is 16 bytes, which makes this an AES-128 key.
		byte[] key = MessageDigest.getInstance("MD5").digest(seed);
		// ECB mode uses no IV, so decryption needs only the seed and the ciphertext.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"));
		return c.doFinal(data);
	}
}
