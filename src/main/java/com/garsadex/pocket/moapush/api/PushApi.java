/*
 * Client for the push endpoints of server module 20. Each public method builds a JSON body and
 * sends it through ProtoRequest, with version 0x8 and its own action code. Most go through the
 * private send helper, which parses the reply into CommonResult and hands it over as success data,
 * so callers must check its result field themselves. getPushParams instead passes the raw reply
 * text. onLogout reuses the clear action with a callback that only logs errors.
 */
package com.garsadex.pocket.moapush.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.net.CommonResult;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moapush.net.PushRegisterRequest;
import com.garsadex.pocket.utils.StreamUtils;
import com.garsadex.pocket.utils.task.request.ProtoRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 推送相关的服务端接口（模块 20，包体为 JSON）。请求在调用线程上阻塞执行；应答为
 * {@link CommonResult}，result 为 1 表示成功
 */
public class PushApi {

	/**
	 * Module number passed to every ProtoRequest.send call in this class.
	 */
	private static final short MODULE = 20;

	private PushApi() {
	}

	/**
	 * 上报推送 token
	 */
	public static void register(PushRegisterRequest request, ResultCallback callback) {
		// The whole request is serialized with Gson, so null fields are left out of the body.
		send(ActionCodes.PUSH_REGISTER, new Gson().toJson(request), callback);
	}

	/**
	 * 推送绑定或解绑
	 */
	public static void bindPush(boolean isBind, ResultCallback callback) throws IOException {
		// The body is {"bind":true} or {"bind":false}; the three bind methods and registerAndBind
		// differ only in the action code.
		send(ActionCodes.PUSH_BIND, bindBody(isBind), callback);
	}

	/**
	 * 设备绑定或解绑
	 */
	public static void bindDevice(boolean isBind, ResultCallback callback) throws IOException {
		send(ActionCodes.PUSH_BIND_DEVICE, bindBody(isBind), callback);
	}

	/**
	 * 账号绑定或解绑
	 */
	public static void bindAccount(boolean isBind, ResultCallback callback) throws IOException {
		send(ActionCodes.PUSH_BIND_ACCOUNT, bindBody(isBind), callback);
	}

	/**
	 * 注册并绑定（或解绑）
	 */
	public static void registerAndBind(boolean isBind, ResultCallback callback) throws IOException {
		send(ActionCodes.PUSH_REGISTER_AND_BIND, bindBody(isBind), callback);
	}

	/**
	 * 服务端保存的本账号推送参数，回调的 data 为 JSON 字符串
	 */
	public static void getPushParams(final ResultCallback callback) throws IOException {
		ProtoRequest request = new ProtoRequest() {
			@Override
			public byte[] buildBody() {
				// Uses the platform default charset, unlike send, which fixes UTF-8; for the ASCII
				// body "{}" both give the same bytes.
				return "{}".getBytes();
			}

			@Override
			public void parseResponse(ByteArrayInputStream in, ResultCallback cb) throws IOException {
				// The reply is passed on as text, with no JSON parsing and no result-code check.
				CallbackUtils.successCallback(cb, StreamUtils.readString(in, "UTF-8"));
			}
		};
		request.setVersion((short) 0x8);
		request.send(MODULE, ActionCodes.PUSH_GET_PARAMS, callback);
	}

	/**
	 * 设置接收推送的时间段（毫秒）
	 */
	public static void setReceiveTime(long startTime, long endTime, ResultCallback callback) throws IOException {
		JsonObject body = new JsonObject();
		// Both values go out as JSON numbers, for example {"startTime":0,"endTime":3600000}.
		body.addProperty("startTime", startTime);
		body.addProperty("endTime", endTime);
		send(ActionCodes.PUSH_SET_RECEIVE_TIME, body.toString(), callback);
	}

	/**
	 * 清除本账号在服务端的推送登记
	 */
	public static void clearPushParams(ResultCallback callback) throws IOException {
		send(ActionCodes.PUSH_CLEAR_PARAMS, "{}", callback);
	}

	/**
	 * 注销前调用：清除服务端的推送登记，此后不再向本设备推送；结果不影响注销
	 */
	public static void onLogout() {
		send(ActionCodes.PUSH_CLEAR_PARAMS, "{}", new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// Only results flagged isError are logged, with their code; the outcome is
				// reported to no caller.
				if (result.isError) {
					AppLogger.log("lock_push", "[onLogout]清除推送登记失败，错误码：" + result.errorCode);
				}
			}
		});
	}

	private static String bindBody(boolean isBind) {
		JsonObject body = new JsonObject();
		body.addProperty("bind", isBind);
		return body.toString();
	}

	private static void send(int action, final String json, ResultCallback callback) {
		ProtoRequest request = new ProtoRequest() {
			@Override
			public byte[] buildBody() {
				// An explicit UTF-8 charset keeps non-ASCII text in the body independent of the
				// device default.
				return json.getBytes(java.nio.charset.Charset.forName("UTF-8"));
			}

			@Override
			public void parseResponse(ByteArrayInputStream in, ResultCallback cb) throws IOException {
				CommonResult result;
				try {
					// Malformed JSON and an empty reply, for which Gson gives null, both end as an
					// invalid response. Any parsed CommonResult, even one carrying a failure code,
					// is delivered as success.
					result = new Gson().fromJson(StreamUtils.readString(in, "UTF-8"), CommonResult.class);
				} catch (JsonSyntaxException e) {
					CallbackUtils.invalidResponseCallback(cb);
					return;
				}
				if (result == null) {
					CallbackUtils.invalidResponseCallback(cb);
					return;
				}
				CallbackUtils.successCallback(cb, result);
			}
		};
		request.setVersion((short) 0x8);
		request.send(MODULE, action, callback);
	}
}
