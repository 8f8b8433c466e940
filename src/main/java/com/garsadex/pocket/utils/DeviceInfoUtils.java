/*
 * Reads the device identifier from the application's telephony service and returns an empty string
 * instead of null or an exception.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garsadex.pocket.MoaApplication;

/**
 * 设备信息。
 */
public class DeviceInfoUtils {

	/**
	 * 设备的 IMEI；系统不给（没有权限或没有电话模块）时为空串。
	 */
	@SuppressWarnings("deprecation")
	public String getImei() {
		try {
			TelephonyManager tm = (TelephonyManager) MoaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm == null ? null : tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}
}
