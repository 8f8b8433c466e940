/*
 * Sends cloud requests whose outcome no caller waits for; a failure is only logged.
 */
package com.garsadex.pocket.cloud.service;

import com.garsadex.pocket.cloud.net.CloudDiskNet;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;

/**
 * 不等结果的云盘服务器请求（本地清理时顺带通知服务器）。
 */
public class CloudHttpService {

	/**
	 * Returns at once. The callback runs whenever CloudDiskNet delivers a result, and a failure
	 * there is only logged with the server id and error code.
	 */
	public static void deleteOnServer(final long serverId) {
		CloudDiskNet.deleteCloud(serverId, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (result.isError) {
					AppLogger.info("CloudHttpService", "deleteOnServer " + serverId + " failed: " + result.errorCode);
				}
			}
		});
	}
}
