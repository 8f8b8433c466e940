/*
 * Runs the recommend fetch on a new thread and reports back on the main thread. The network
 * callback only fills the shared out object, and out is posted once getRecommend returns. The
 * fetch therefore relies on that call delivering its result before it returns.
 */
package com.garsadex.pocket.reply.service;

import android.os.Handler;
import android.os.Looper;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_RecommendGetRsp;
import com.garsadex.pocket.roster.activity.recommend.RecommendInfo;
import com.garsadex.pocket.roster.activity.recommend.RecommendResult;
import com.garsadex.pocket.statistics.net.OprtManProtobufNet;
import com.google.gson.Gson;

/**
 * 查询推荐给好友的结果和配置(RECOMMEND_GET)。请求带本地配置的版本, 服务端配置更新时随应答返回, 并存入
 * 个人配置 RECOMMEND_CACHE, 下次打开界面时先显示它。
 */
public class RecommendRequest {

	private static final String TAG = "RecommendRequest";

	/**
	 * Bound to the main looper, so every callback reaches the caller on the UI thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 在后台线程上请求, 在主线程上回调; 结果的 data 为 RecommendResult
	 */
	public static void fetchRecommendInfo(final RecommendInfo local, final ResultCallback callback) {
		// Read once on the calling thread; null local info sends version 0, so any server info
		// with a higher version gets cached.
		final int version = local == null ? 0 : local.getVersion();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ResultCallback.CallbackResult<RecommendResult> out = new ResultCallback.CallbackResult<RecommendResult>();
				try {
					OprtManProtobufNet.getRecommend(version, new ResultCallback() {
						@Override
						public <T> void onResult(ResultCallback.CallbackResult<T> result) {
							// A null result is reported as error code -1.
							if (result == null || result.isError) {
								out.isError = true;
								out.errorCode = result == null ? -1 : result.errorCode;
								return;
							}
							PB_RecommendGetRsp rsp = (PB_RecommendGetRsp) result.data;
							RecommendResult r = new RecommendResult();
							if (rsp != null) {
								// A missing count becomes 0.
								r.count = rsp.count == null ? 0 : rsp.count;
								if (rsp.info != null) {
									r.recommendInfo = RecommendInfo.convertPbRecommendInfo(rsp.info);
									// Only strictly newer info is cached. E.g. local version 3 and
									// server version 4 is saved; server version 3 is not.
									if (r.recommendInfo.getVersion() > version) {
										saveCache(r.recommendInfo);
									}
								}
							}
							out.data = r;
						}
					});
				} catch (Exception e) {
					AppLogger.error(TAG, e);
					out.isError = true;
					out.errorCode = -1;
				}
				// Every path through the try, including the exception path, reaches this post, so
				// the caller gets exactly one result.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(out);
					}
				});
			}
		}).start();
	}

	private static void saveCache(RecommendInfo info) {
		try {
			// A failed save is only logged; the fetched result still goes to the caller.
			PersonalConfigureService.save(ConfigureModule.RECOMMEND_CACHE, new Gson().toJson(info), "");
		} catch (Exception e) {
			AppLogger.error(TAG, e);
		}
	}
}
