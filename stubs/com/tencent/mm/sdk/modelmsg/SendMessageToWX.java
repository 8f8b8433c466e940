/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk, not served by a registry): sending a
 * message to a WeChat chat or to Moments. Only the members this project calls.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

	/** 发送消息的命令类型 */
	public static final int TYPE = 2;

	public static class Req extends BaseReq {
		/** 发到聊天 */
		public static final int WXSceneSession = 0;
		/** 发到朋友圈 */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return TYPE;
		}
	}

	public static class Resp extends BaseResp {
		@Override
		public int getType() {
			return TYPE;
		}
	}
}
