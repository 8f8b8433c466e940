/*
 * Logs the network kind when a connectivity broadcast arrives, and offers static checks for
 * whether a connection is up and what kind it is. Both checks go through getActiveNetworkInfo,
 * which gives null for a null context or a missing ConnectivityManager. getNetworkType maps null
 * or unconnected to NETWORK_NONE, Wi-Fi to NETWORK_WIFI, and mobile subtypes to a 2G, 3G or 4G
 * class; anything else is NETWORK_UNKNOWN.
 */
package com.garsadex.pocket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garsadex.pocket.MoaApplication;

/**
 * 网络状态：查询当前是否联网及网络类型，并在网络变化时记录
 */
public class NetChangeReciver extends BroadcastReceiver {

	public static enum NetworkType {
		NETWORK_NONE,
		NETWORK_WIFI,
		NETWORK_CLASS_2_G,
		NETWORK_CLASS_3_G,
		NETWORK_CLASS_4_G,
		NETWORK_UNKNOWN
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions delivered to this receiver are ignored.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			Log.i("NetChangeReciver", "network changed: " + getNetworkType(context).name());
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** 当前是否有可用网络 */
	public static boolean isNetworkAvailable() {
		// Uses the application object from MoaApplication.getInstance(), so callers need no
		// context of their own.
		NetworkInfo info = getActiveNetworkInfo(MoaApplication.getInstance());
		return info != null && info.isConnected();
	}

	/** 当前网络类型 */
	public static NetworkType getNetworkType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return NetworkType.NETWORK_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkType.NETWORK_WIFI;
		}
		// Ethernet, Bluetooth and other non-mobile types stop here as unknown; only TYPE_MOBILE
		// reaches the subtype switch.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NetworkType.NETWORK_UNKNOWN;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NetworkType.NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return NetworkType.NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NetworkType.NETWORK_CLASS_4_G;
		// Any subtype not listed above, for example NETWORK_TYPE_GSM or NETWORK_TYPE_NR, reports
		// unknown.
		default:
			return NetworkType.NETWORK_UNKNOWN;
		}
	}
}
