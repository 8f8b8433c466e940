/*
 * Gson-serialized body for PushApi.register. Gson's default settings leave null fields out, so
 * each channel sends only the fields it fills in.
 */
package com.garsadex.pocket.moapush.net;

import com.google.gson.annotations.SerializedName;
import com.garsadex.pocket.moapush.service.PushType;

/**
 * 推送通道 token 的上报请求（JSON）：百度推送填 account，小米填 regId，华为填 huaweiToken
 */
public class PushRegisterRequest {

	@SerializedName("pushType")
	public PushType pushType;

	@SerializedName("regId")
	public String regId;

	@SerializedName("huaweiToken")
	public String huaweiToken;

	@SerializedName("account")
	public PushRegisterAccount account;

	/**
	 * 百度推送的绑定信息
	 */
	public static class PushRegisterAccount {

		@SerializedName("userId")
		public String userId;

		/**
		 * A boxed Long, so an unset channel id stays null and is left out of the JSON.
		 */
		@SerializedName("channelId")
		public Long channelId;
	}
}
