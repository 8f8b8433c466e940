/*
 * Stand-in for the WeChat open SDK (com.tencent.mm.sdk, not served by a registry). There is no
 * WeChat app here: requests are refused (sendReq gives false) and no payment ever completes, so a
 * WeChat Pay result only arrives when a test hands one in. handleIntent passes on an answer that an
 * intent carries in the extras below to the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	/** 应答的命令类型（2 分享，5 支付） */
	public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	public static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
	public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
	public static final String EXTRA_OPEN_ID = "_wxapi_baseresp_openId";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new Api(appId);
	}

	private static class Api implements IWXAPI {
		private String appId;

		Api(String appId) {
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.length() == 0) {
				return false;
			}
			this.appId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// 没有微信客户端可以接收
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent == null ? null : intent.getExtras();
			if (extras == null || !extras.containsKey(EXTRA_COMMAND_TYPE) || handler == null) {
				return false;
			}
			final int type = extras.getInt(EXTRA_COMMAND_TYPE);
			BaseResp resp = new BaseResp() {
				@Override
				public int getType() {
					return type;
				}
			};
			resp.errCode = extras.getInt(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
			resp.errStr = extras.getString(EXTRA_ERR_STR);
			resp.transaction = extras.getString(EXTRA_TRANSACTION);
			resp.openId = extras.getString(EXTRA_OPEN_ID);
			handler.onResp(resp);
			return true;
		}
	}
}
