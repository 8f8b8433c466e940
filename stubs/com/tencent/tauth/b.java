/*
 * Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect, not served by a
 * registry; the project calls it by its obfuscated names). There is no QQ client here, so every
 * share ends in the listener's error callback. Only the members this project calls.
 */
package com.tencent.tauth;

/** 分享结果的监听：a() 取消，a(d) 出错，a(Object) 完成 */
public interface b {

	void a();

	void a(d error);

	void a(Object response);
}
