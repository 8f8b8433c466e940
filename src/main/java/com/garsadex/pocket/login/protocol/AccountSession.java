/*
 * Sends the company admin actions. Each public method builds a JSON body and passes it to
 * sendAsync with its action code. On a BackgroundTask, sendAsync wraps the body in an anonymous
 * ProtoRequest that sends the JSON text as bytes. The reply is read as a BaseResponse and mapped
 * to the callback: an unparsable reply gives JSON_PARSE_ERROR, a negative result is passed on as
 * the error code, and anything else is a success with no data.
 */
package com.garsadex.pocket.login.protocol;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.net.BaseResponse;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 当前帐号所在公司的管理操作（管理员）：修改公司名称、解散公司。请求与应答为 JSON。
 * 在后台线程中发送，结果回调在该线程上。
 */
public class AccountSession {

	public static void updateCompanyName(String name, ResultCallback callback) {
		JsonObject body = new JsonObject();
		body.addProperty("name", name);
		sendAsync(ActionCodes.COMPANY_MODIFY_NAME, body, callback);
	}

	public static void disbandCompany(ResultCallback callback) {
		sendAsync(ActionCodes.COMPANY_DISBAND, new JsonObject(), callback);
	}

	private static void sendAsync(final int action, final JsonObject body, final ResultCallback callback) {
		new BackgroundTask() {
			@Override
			public void doWork() {
				ProtoRequest request = new ProtoRequest() {
					@Override
					public byte[] buildBody() {
						// getBytes() uses the platform default charset, which is UTF-8 on Android
						// and matches the UTF-8 reader used for the reply.
						return body.toString().getBytes();
					}

					@Override
					public void parseResponse(ByteArrayInputStream in, ResultCallback cb) throws IOException {
						BaseResponse rsp = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), BaseResponse.class);
						// Gson returns null for an empty reply body, and that case is reported as
						// a parse error.
						if (rsp == null) {
							CallbackUtils.errorCallback(cb, ErrorCodes.JSON_PARSE_ERROR);
						} else if (rsp.result < 0) {
							// The negative server result itself becomes the error code; for
							// example, a result of -3 is passed to the callback as -3.
							CallbackUtils.errorCallback(cb, rsp.result);
						} else {
							CallbackUtils.successNoDataCallback(cb);
						}
					}
				};
				request.setVersion((short) 8);
				request.send((short) 2, action, callback);
			}
		}.start();
	}
}
