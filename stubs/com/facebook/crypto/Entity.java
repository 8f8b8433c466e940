/*
 * Stand-in for Facebook Conceal (com.facebook.conceal:conceal), whose AAR needs its native library
 * and cannot run on the JVM. Only the members this app calls, under the library's own names.
 */
package com.facebook.crypto;

import java.nio.charset.Charset;

/**
 * The name data is encrypted under; it is bound to the cipher text, so decrypting under another
 * entity fails.
 */
public class Entity {

	private final byte[] bytes;

	public Entity(String name) {
		this.bytes = name.getBytes(Charset.forName("UTF-8"));
	}

	byte[] getBytes() {
		return bytes;
	}
}
