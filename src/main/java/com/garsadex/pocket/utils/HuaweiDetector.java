/*
 * Checks the build manufacturer and brand, lowercased, for fixed vendor words; null fields count
 * as empty.
 */
package com.garsadex.pocket.utils;

import android.os.Build;

/**
 * 是否是华为（含荣耀）设备。
 */
public class HuaweiDetector {

	public static boolean isHuawei() {
		String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
		String b = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
		// Substring matching, so any brand containing one of these words matches.
		return m.contains("huawei") || b.contains("huawei") || b.contains("honor");
	}
}
