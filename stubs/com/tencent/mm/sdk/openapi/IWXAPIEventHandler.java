/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk, not served by a registry): receives
 * WeChat's requests and answers. Only the members this project calls.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
