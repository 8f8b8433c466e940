/*
 * Maps request error codes to string resources and shows messages as short Toasts. Messages are
 * posted to the main thread when called from elsewhere. Several codes share one text, and any code
 * not listed falls to a generic text that includes the code itself.
 */
package com.garsadex.pocket.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.error.ErrorCodes;

/**
 * 把请求失败的错误码翻译成提示文字，并以 Toast 显示。
 */
public class ErrorHandler {

	/**
	 * 错误码对应的提示文字。
	 */
	public String getErrorMessage(Context context, int errorCode) {
		int res;
		// Network-related codes from both CallbackUtils and ErrorCodes share one message.
		switch (errorCode) {
		case CallbackUtils.CODE_NO_NET:
			res = R.string.error_code_no_net;
			break;
		case CallbackUtils.CODE_CONNECT:
		case 3:
		case CallbackUtils.CODE_NET_EXCEPTION:
		case ErrorCodes.NOT_CONNECTED:
		case ErrorCodes.TIMEOUT:
		case ErrorCodes.CONNECTION_LOST:
			res = R.string.error_code_net_exception;
			break;
		case CallbackUtils.CODE_SQL:
			res = R.string.error_code_sql;
			break;
		case CallbackUtils.CODE_INVALID_RESPONSE:
		case CallbackUtils.CODE_IO:
			res = R.string.error_code_invalid_response;
			break;
		case CallbackUtils.CODE_INVALID_PARAM:
			res = R.string.error_code_invalid_param;
			break;
		case ErrorCodes.NO_PERMISSION:
			res = R.string.no_permission;
			break;
		default:
			// An unlisted code is formatted into the generic text; for example, code 1234 fills
			// the placeholder in error_code_other.
			return context.getString(R.string.error_code_other, errorCode);
		}
		return context.getString(res);
	}

	/**
	 * 服务器给了提示文字时用它，否则用错误码对应的文字。
	 */
	public String withError(Context context, int errorCode, String message) {
		// A non-empty server message always wins over the code's own text.
		if (!TextUtils.isEmpty(message)) {
			return message;
		}
		return getErrorMessage(context, errorCode);
	}

	/** 界面上显示的错误文字：调用方传入的是服务端错误码 */
	public String formatLabel(Context context, int errorCode) {
		return getErrorMessage(context, errorCode);
	}

	public void showError(Context context, int errorCode) {
		showMessage(context, getErrorMessage(context, errorCode));
	}

	public void showMessage(final Context context, final String message) {
		// A null context or an empty message shows nothing.
		if (context == null || TextUtils.isEmpty(message)) {
			return;
		}
		// A Toast is created on the main thread; from any other thread it is posted to the main
		// looper instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
