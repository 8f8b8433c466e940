/*
 * Shows at most one blocking progress dialog per process, held in a static field: showProgress
 * first closes any earlier dialog, and dismissProgress clears the field even if dismissing throws.
 */
package com.garsadex.pocket.utils;

import android.app.ProgressDialog;
import android.content.Context;

import com.garsadex.natgas.R;

/**
 * 全局唯一的等待框：showProgress 显示（文字为字符串资源，0 表示默认的“正在加载”），dismissProgress 关闭。
 */
public class ProgressUtils {

	private static ProgressDialog dialog;

	public static void showProgress(Context context, int messageRes) {
		dismissProgress();
		if (context == null) {
			return;
		}
		dialog = new ProgressDialog(context);
		// The dialog cannot be cancelled, so the back key cannot close it; only dismissProgress
		// does.
		dialog.setCancelable(false);
		dialog.setMessage(context.getString(messageRes != 0 ? messageRes : R.string.progress_loading));
		try {
			dialog.show();
		} catch (RuntimeException e) {
			// 界面已经关闭
			dialog = null;
		}
	}

	public static void dismissProgress() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (RuntimeException e) {
				// 所属界面已经关闭
			}
			dialog = null;
		}
	}
}
