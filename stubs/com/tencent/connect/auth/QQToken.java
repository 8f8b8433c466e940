/*
 * Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect, not served by a
 * registry; the project calls it by its obfuscated names). There is no QQ client here, so every
 * share ends in the listener's error callback. Only the members this project calls.
 */
package com.tencent.connect.auth;

/** 应用的令牌（只含 appId） */
public class QQToken {
	public final String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
