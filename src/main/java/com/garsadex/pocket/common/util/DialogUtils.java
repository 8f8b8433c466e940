/*
 * Shows a dialog only when it is non-null, not already showing, and not tied to an Activity that
 * is finishing.
 */
package com.garsadex.pocket.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * 对话框的显示：对话框为空、已显示或所属界面已在关闭时不显示。
 */
public class DialogUtils {

	public static void show(Dialog dialog) {
		if (dialog == null || dialog.isShowing()) {
			return;
		}
		Context c = dialog.getContext();
		// Unwraps ContextWrapper layers until it reaches an Activity. If no Activity lies
		// underneath, the dialog is still shown.
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			return;
		}
		dialog.show();
	}
}
