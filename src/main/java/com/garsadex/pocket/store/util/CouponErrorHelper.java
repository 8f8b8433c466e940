/*
 * Shows a coupon-related failure to the user: a non-empty server message as a short toast,
 * otherwise ErrorHandler's message for the code.
 */
package com.garsadex.pocket.store.util;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.pocket.common.ErrorHandler;

/**
 * 取优惠券失败的提示：服务端给了原因时显示原因，否则按错误码提示。
 */
public class CouponErrorHelper {

	public static void showError(Activity activity, int errorCode, String message) {
		// An empty message counts the same as null.
		if (!TextUtils.isEmpty(message)) {
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		} else {
			new ErrorHandler().showError(activity, errorCode);
		}
	}
}
