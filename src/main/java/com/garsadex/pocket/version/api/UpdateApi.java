/*
 * Asks the server for version-update info on a background task and reshapes the reply for two
 * public entry points. request builds a PB_AthVersionUpdateReq from the Android device type, the
 * app's version name and the Android release, and sends it with action VERSION_UPDATE. It turns a
 * non-zero result into an error. checkUpdate and checkLatestVersion wrap the caller's callback,
 * pass errors through unchanged and convert the PB_AthVersionUpdateRsp into their own result
 * shapes.
 */
package com.garsadex.pocket.version.api;

import android.content.Context;
import android.os.Build;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_AthVersionUpdateReq;
import com.garsadex.pocket.protobuf.PB_AthVersionUpdateRsp;
import com.garsadex.pocket.protobuf.PB_ClientDevType;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 版本检查：把本机版本发给服务端（认证模块），应答里有最新版本号、下载地址与更新说明。
 */
public class UpdateApi {

	/**
	 * 检查更新。成功时 result.list 为 [最新版本号（已是最新时为空串）, 下载地址, 更新说明 List&lt;String&gt;]。
	 */
	public static void checkUpdate(final Context context, final ResultCallback callback) {
		// Errors are forwarded as they are. On success the response is unpacked into a three-item
		// list in fixed order, with null fields replaced by an empty string or an empty list, so
		// no index ever holds null.
		request(context, new ResultCallback() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					callback.onResult(result);
					return;
				}
				PB_AthVersionUpdateRsp rsp = (PB_AthVersionUpdateRsp) result.data;
				CallbackResult<Object> info = new CallbackResult<Object>();
				info.list = new ArrayList<Object>();
				info.list.add(rsp.version == null ? "" : rsp.version);
				info.list.add(rsp.url == null ? "" : rsp.url);
				info.list.add(rsp.update_info == null ? new ArrayList<String>() : rsp.update_info);
				callback.onResult(info);
			}
		});
	}

	/**
	 * 查询最新版本号。成功时 result.data 为 List&lt;String&gt;，第一项是最新版本号（已是最新时为空串）。
	 */
	public static void checkLatestVersion(final Context context, final ResultCallback callback) {
		request(context, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					callback.onResult(result);
					return;
				}
				PB_AthVersionUpdateRsp rsp = (PB_AthVersionUpdateRsp) result.data;
				// Only the version is passed on, wrapped as a one-element immutable list; e.g. a
				// null version gives [""].
				List<String> data = Collections.singletonList(rsp.version == null ? "" : rsp.version);
				CallbackUtils.successCallback(callback, data);
			}
		});
	}

	/**
	 * Runs the network call off the calling thread. The same callback receives both error and
	 * success results, so each wrapper checks isError first.
	 */
	private static void request(final Context context, final ResultCallback callback) {
		new BackgroundTask() {
			@Override
			public void doWork() {
				new ProtoRequest<PB_AthVersionUpdateRsp>() {
					@Override
					public Message buildRequest() {
						return new PB_AthVersionUpdateReq.Builder().cdt(PB_ClientDevType.PBCDT_ANDROID)
								.client_version(AndroidUtils.getVersionNameOrEmpty(context))
								.client_system("Android " + Build.VERSION.RELEASE).build();
					}

					@Override
					public void onResponse(PB_AthVersionUpdateRsp response) throws IOException {
						// Any non-zero code, positive ones included, is an error here; an absent
						// result counts as success.
						if (response.result != null && response.result != 0) {
							CallbackUtils.errorCallback(callback, response.result);
						} else {
							CallbackUtils.successCallback(callback, response);
						}
					}
				}.send((short) 2, ActionCodes.VERSION_UPDATE, callback);
			}
		}.start();
	}
}
