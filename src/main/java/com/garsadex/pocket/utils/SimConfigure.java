/*
 * Reads the SIM card serial number through the TelephonyManager obtained once in the constructor.
 * Exceptions are logged and turned into an empty string.
 */
package com.garsadex.pocket.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garsadex.pocket.log.AppLogger;

/**
 * 读取手机中sim卡信息类
 */
public class SimConfigure
{
	/**日志标签*/
	private final String tag = "SIMConfigure";

	private Context context;

	/**电话服务管理器*/
	private TelephonyManager telephonyManager;

	/**
	 * 构造方法
	 * @param context	上下文配置
	 */
	public SimConfigure(Context context)
	{
		this.context = context;

		// The manager is fetched once and reused by each later getSimSerial call.
		telephonyManager = (TelephonyManager)context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 获取SIM卡序列号
	 * @return	SIM卡序列号，失败时为空串
	 */
	public String getSimSerial()
	{
		/**sim卡序列号*/
		String simSerial = "";

		try
		{
			// Whatever the manager returns, null included, is passed back unchanged; only a thrown
			// exception, such as a SecurityException without the phone-state permission, gives "".
			simSerial = telephonyManager.getSimSerialNumber();
		}
		catch (Exception e)
		{
			AppLogger.log(tag, Log.getStackTraceString(e));

			return simSerial = "";
		}

		return simSerial;
	}
}
