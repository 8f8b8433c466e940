/*
 * Builds a per-device, per-app code by hashing the system ANDROID_ID joined to the package name
 * with "/"; a missing ANDROID_ID is treated as empty text.
 */
package com.garsadex.pocket.utils.appinfo;

import android.content.Context;
import android.provider.Settings;

import com.garsadex.pocket.utils.crypto.HashUtils;

/**
 * 设备上本应用的唯一码：系统的 ANDROID_ID 与包名的 MD5。
 */
public class AppInfoUtils {

	public static String getUniqueCode(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return HashUtils.hash((androidId == null ? "" : androidId) + "/" + context.getPackageName());
	}
}
