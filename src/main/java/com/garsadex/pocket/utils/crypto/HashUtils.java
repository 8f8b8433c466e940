/*
 * Computes MD5 digests of text, raw bytes or a file's contents, and renders them as lowercase
 * hexadecimal. Each call gets its own MessageDigest, because a digest keeps state between updates.
 */
package com.garsadex.pocket.utils.crypto;

import com.garsadex.pocket.utils.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要：文字得到 32 位小写十六进制串，字节得到 16 字节摘要。
 */
public class HashUtils {

	public static String hash(String text) {
		return toHex(hash(text.getBytes(Charset.forName("UTF-8"))));
	}

	public static byte[] hash(byte[] data) {
		return md5().digest(data);
	}

	/**
	 * 文件内容的 MD5；读不了文件时为 null。
	 */
	public static String fileMd5(String path) {
		MessageDigest md = md5();
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int n;
			// The file is read in 8 KB chunks, so a large file never has to fit in memory.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			return toHex(md.digest());
		} catch (IOException e) {
			// Any read failure, including a missing file, gives null.
			return null;
		} finally {
			FileUtils.closeQuietly(in);
		}
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 小写十六进制串 */
	public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte becomes two digits, high nibble first. Masking with 0xF undoes sign
			// extension, so byte 0xAB (-85) gives "a" then "b".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
