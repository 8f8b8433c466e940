/*
 * Reports whether Wi-Fi is switched on, and joins a list of Wi-Fi network names into one line of
 * display text.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.garsadex.pocket.common.vo.WifiInfo;

import java.util.List;

/**
 * WLAN 的开关状态与名称列表文字。
 */
public class WifiTextUtils {

	public static boolean isWifiEnabled(Context context) {
		// The Wi-Fi service is looked up through the application context; a missing service counts
		// as switched off.
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled();
	}

	/**
	 * 名称用“、”连接。
	 */
	public static String joinWifiNames(List<WifiInfo> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (WifiInfo w : list) {
				if (sb.length() > 0) {
					sb.append("、");
				}
				// Entries "A" and "B" give "A、B"; a null or empty list gives "".
				sb.append(w.ssid);
			}
		}
		return sb.toString();
	}
}
