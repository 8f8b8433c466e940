/*
 * Stand-in for the Huawei Push SDK (com.huawei.android.pushagent.api), which no registry serves.
 * No Huawei push service runs here: the calls are accepted and no token arrives.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;

public class PushManager {

	public enum PushFeature {
		LOCATION_BASED_MESSAGE
	}

	public static void enableFeature(Context context, PushFeature feature, boolean enabled) {
	}

	public static void requestToken(Context context) {
	}
}
