/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk, not served by a registry): a request
 * sent to or received from WeChat. Only the members this project calls.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
	public String openId;

	public abstract int getType();
}
