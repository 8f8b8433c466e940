/*
 * Uses the application instance so callers need no Context; the network check is delegated to
 * NetworkUtils.
 */
package com.garsadex.pocket.utils;

import android.os.Environment;

import com.garsadex.pocket.MoaApplication;

/**
 * 不需要传入 Context 的网络与存储卡判断。
 */
public class NetworkHelper {

	public static boolean isAvailable() {
		return NetworkUtils.isNetworkAvailable(MoaApplication.getInstance());
	}

	public static boolean isSdCardMounted() {
		// True only for read-write storage; read-only media report MEDIA_MOUNTED_READ_ONLY and
		// give false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
