package com.garsadex.pocket.sangforwidget.dialog;

import android.content.Context;

/**
 * A message with one ok button.
 */
public class MessageDialogs {

	public static MoaAlertDialog showMessage(Context context, int messageId) {
		return showMessage(context, context.getString(messageId));
	}

	public static MoaAlertDialog showMessage(Context context, String message) {
		MoaAlertDialog dialog = new MoaAlertDialog(context, MoaAlertDialog.ButtonMode.ONE);
		dialog.setMessage(message);
		dialog.show();
		return dialog;
	}
}
