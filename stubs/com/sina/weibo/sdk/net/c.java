/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served by a registry; the project calls
 * it by its obfuscated names). Sign-in and posting need the Weibo service, which cannot be had
 * here: authorization and every post end in the listener's error callback. Only the members this
 * project calls.
 */
package com.sina.weibo.sdk.net;

/** 请求的结果：a(String) 成功的应答，a(c) 出错 */
public interface c {

	void a(String response);

	void a(com.sina.weibo.sdk.a.c exception);
}
