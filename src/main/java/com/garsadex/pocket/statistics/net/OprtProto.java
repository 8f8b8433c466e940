/*
 * Sends statistics reports and a public-data query to the server, each started as a
 * BackgroundTask. The webpage-use report and the public-data query override buildBody to send a
 * Gson JSON body and set the request version to 0x8. The channel-relation report builds a Wire
 * message instead. Both reports pass a fresh DefaultCallback and a trailing 2, so no result
 * reaches their callers. Only getPublicMsg reports back, decoding a JSON reply into
 * PublicContactsRsp.
 */
package com.garsadex.pocket.statistics.net;

import com.garsadex.pocket.ClientInfo;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.common.JsonUtils;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_OprtChannelRelate;
import com.garsadex.pocket.protobuf.PB_OprtManChannelRelateReq;
import com.garsadex.pocket.protobuf.PB_OprtManGetPublicMsgReq;
import com.garsadex.pocket.statistics.vo.NetOprtManWebpageUseInfo;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.appinfo.AppInfoUtils;
import com.garsadex.pocket.utils.StreamUtils;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 运营统计接口相关
 */
public class OprtProto {

	/**
	 * Has no members and SOURCE retention, so it is dropped at compile time and carries nothing at
	 * run time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface StatisticsType {
	}

	public final String logTag = "OprtProto";

	/**
	 * Reports with the session's device identifier kept and no url.
	 */
	public void reportWebpage(final String webpageKey) {
		reportWebpageUse(webpageKey, null, null);
	}

	/**
	 * 上报Web页面使用情况 可以不关注结果
	 */
	public void reportWebpageUse(final String webpageKey, final String identifier, final String url) {
		new BackgroundTask() {
			@Override
			public void doWork() {
				NetOprtManWebpageUseInfo info = new NetOprtManWebpageUseInfo();
				info.platform = 0;// android
				// Device fields are copied only when the session has device info; url is also
				// assigned inside this branch, so without device info the report carries no url.
				ClientInfo.DeviceInfo deviceInfo = SessionState.getInstance().getDeviceInfo();
				if (deviceInfo != null) {
					info.device = deviceInfo.device;
					info.version = deviceInfo.version;
					info.identifier = deviceInfo.identifier;
					info.network = deviceInfo.network;
					info.url = url;
				}
				info.webpagekey = webpageKey;
				// A non-empty identifier argument replaces the device identifier; null or an empty
				// string keeps the device's value.
				if (!TextUtils.isEmpty(identifier)) {
					info.identifier = identifier;
				}
				final String json = new Gson().toJson(info);
				ProtoRequest request = new ProtoRequest() {
					@Override
					public byte[] buildBody() {
						return json.getBytes();
					}

					// Left empty so the reply is read and discarded without touching the
					// DefaultCallback.
					@Override
					public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback resultCallback)
							throws IOException {
						// 忽略返回结果
					}
				};

				request.setVersion((short) 0x8);
				request.send((short) 51, ActionCodes.OPRT_MAN_WEBPAGE_USE, new DefaultCallback(), 2);
			}
		}.start();
	}

	/**
	 * 上报渠道和用户的关系 可以不关注结果
	 */
	public void reportChannelRelate(final boolean admin, final long did,
			final int relateType, final String mobile) {
		new BackgroundTask() {
			@Override
			public void doWork() {
				new ProtoRequest() {
					@Override
					public Message buildRequest() {
						PB_OprtChannelRelate channelRelate = new PB_OprtChannelRelate();
						channelRelate.channel = AndroidUtils.getChannelFromApk(MoaApplication.getInstance());
						channelRelate.relate_type = relateType;
						channelRelate.unique_code = AppInfoUtils.getUniqueCode(MoaApplication.getInstance());
						channelRelate.admin = admin;
						channelRelate.mobile = mobile;
						// The did field is set only for a positive value, so 0 or a negative did
						// leaves it unset in the message.
						if (did > 0) {
							channelRelate.did = did;
						}
						PB_OprtManChannelRelateReq request = new PB_OprtManChannelRelateReq();
						request.channel_relate = channelRelate;
						return request;
					}
				}.send((short) 51, ActionCodes.OPRT_MAN_CHANNEL_RELATE, new DefaultCallback(), 2);
			}
		}.start();
	}

	/**
	 * 获取公共数据
	 * 
	 * @param callback
	 */
	public void getPublicMsg(final ResultCallback callback) {
		new BackgroundTask() {
			@Override
			public void doWork() {
				final Gson gson = new Gson();
				ProtoRequest request = new ProtoRequest() {
					@Override
					public byte[] buildBody() {
						PB_OprtManGetPublicMsgReq req = new PB_OprtManGetPublicMsgReq();
						// The empty request message is serialized with Gson, not encoded by Wire.
						String json = gson.toJson(req);
						return json.getBytes();
					}

					@Override
					public void parseResponse(ByteArrayInputStream byteArrayInputStream, ResultCallback resultCallback)
							throws IOException {
						// An empty or unreadable UTF-8 reply is reported as STREAM_READ_ERROR
						// before any parsing.
						String jsonResult = StreamUtils.readString(byteArrayInputStream, "UTF-8");
						if (TextUtils.isEmpty(jsonResult)) {
							AppLogger.log(logTag, "byteArrayInputStream to Stirng error");
							CallbackUtils.errorCallback(resultCallback, ErrorCodes.STREAM_READ_ERROR);
							return;
						}
						// A null result from JsonUtils.fromJson is reported as JSON_PARSE_ERROR.
						PublicContactsRsp rsp = JsonUtils.fromJson(gson, jsonResult, PublicContactsRsp.class);
						ResultCallback.CallbackResult<PublicContactsRsp> cr = new ResultCallback.CallbackResult<PublicContactsRsp>();
						if (rsp == null) {
							AppLogger.log(logTag, "json to Object error");
							CallbackUtils.errorCallback(resultCallback, ErrorCodes.JSON_PARSE_ERROR);
							return;
						} else {
							Integer result = rsp.result;
							// A negative result is reported as a result with isError set and no
							// data, without passing the code through CallbackUtils.errorCallback
							// as the other failure paths do.
							if (result != null && result < 0) {
								cr.isError = true;
								resultCallback.onResult(cr);
								return;
							}
						}

						cr.data = rsp;
						resultCallback.onResult(cr);
						return;
					}
				};
				// 这里使用json协议
				request.setVersion((short) 0x8);
				// The caller's callback, not a DefaultCallback, receives the parsed reply.
				request.send((short) 51, ActionCodes.OPRT_MAN_GET_PUBLIC_MSG, callback);
			}
		}.start(callback);

	}
}
