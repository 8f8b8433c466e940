/*
 * Two srv.action calls made through HttpAsyncThread. One loads the service contact and reports it
 * through a ResultCallback; the other records a call to that contact and only logs the reply.
 * Replies are parsed with Gson into the private Rsp holder, and the outcome goes to one of the
 * CallbackUtils helpers.
 */
package com.garsadex.pocket.mine.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.vo.VipInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 专属客服：HTTP JSON（srv.action?method=getVipInfo / callVipService），应答 {"result":0,"vip":{...}}
 */
public class VipService {

	private static final String TAG = "VipService";

	private static class Rsp {
		/**
		 * Starts at -1, so a reply without a result field counts as an error, not success.
		 */
		int result = -1;
		VipInfo vip;
	}

	/** 本公司的专属客服；data 为 VipInfo（没有专属客服时为空） */
	public static void loadVipInfo(final ResultCallback callback) {
		new HttpAsyncThread.Builder().setUrl("srv.action?method=getVipInfo")
				.setCallback(new HttpAsyncThread.Callback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onResult(String result) {
						// A null result is reported through the network-exception callback, before
						// any parsing.
						if (result == null) {
							CallbackUtils.netExceptionErrorCallback(callback);
							return;
						}
						Rsp rsp;
						try {
							rsp = new Gson().fromJson(result, Rsp.class);
						} catch (JsonSyntaxException e) {
							rsp = null;
						}
						// Unparsable JSON and an empty body both end here, because Gson returns
						// null for an empty string. A nonzero code becomes the error code, and
						// success passes vip, which may be null.
						if (rsp == null) {
							CallbackUtils.invalidResponseCallback(callback);
						} else if (rsp.result != 0) {
							CallbackUtils.errorCallback(callback, rsp.result);
						} else {
							CallbackUtils.successCallback(callback, rsp.vip);
						}
					}
				}).execute();
	}

	/** 登记一次拨打专属客服的电话 */
	public static void callVipService(long vipId) {
		new HttpAsyncThread.Builder().setUrl("srv.action?method=callVipService").addParam("vipId", vipId)
				.setCallback(new HttpAsyncThread.Callback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onResult(String result) {
						// The reply is only logged, and the method has no callback to report it.
						AppLogger.info(TAG, "callVipService: " + result);
					}
				}).execute();
	}
}
