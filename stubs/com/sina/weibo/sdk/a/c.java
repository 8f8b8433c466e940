/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a registry; the project calls
 * it by its obfuscated names). Sign-in and posting need the Weibo service, which cannot be had
 * here: authorization and every post end in the listener's error callback. Only the members this
 * project calls.
 */
package com.sina.weibo.sdk.a;

/** Weibo 的错误 */
public class c extends RuntimeException {

	public c(String message) {
		super(message);
	}
}
