/*
 * Shows a two-button alert. The positive button dismisses the dialog, opens an optional intent and
 * then calls an optional listener; the negative button only dismisses.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;

/**
 * 提示框：确定后打开 intent（如系统设置）
 */
public class AlertDialogHelper {

	public interface DialogActionListener {
		void onAction();
	}

	public static void showAlert(final Activity activity, String message, String title, final Intent intent,
			final DialogActionListener listener) {
		// Nothing is shown for a missing or finishing activity, so no dialog is attached to a
		// screen that is going away.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		final MoaAlertDialog dialog = new MoaAlertDialog(activity);
		// An empty title is not set, so the dialog shows only the message.
		if (!TextUtils.isEmpty(title)) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
		dialog.setPositiveText(activity.getString(R.string.wa_go_setting));
		dialog.setNegativeText(activity.getString(R.string.wa_cancel));
		dialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then requests the activity start, then runs the listener.
				dialog.dismiss();
				if (intent != null) {
					activity.startActivity(intent);
				}
				if (listener != null) {
					listener.onAction();
				}
			}
		});
		dialog.setNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
