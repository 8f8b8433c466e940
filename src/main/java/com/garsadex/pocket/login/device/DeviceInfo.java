/*
 * Captures the phone model and SDK level when created and formats them on one line, for example
 * "SystemVersion: Android23  phone info:" followed by the model.
 */
package com.garsadex.pocket.login.device;

import android.os.Build;

/**
 * 登录和票据验证时上报的设备描述（服务端不解析，只记录）
 */
public class DeviceInfo {

	public final String model = Build.MODEL;

	public final int sdk = Build.VERSION.SDK_INT;

	@Override
	public String toString() {
		return "SystemVersion: Android" + sdk + "  phone info:" + model;
	}
}
