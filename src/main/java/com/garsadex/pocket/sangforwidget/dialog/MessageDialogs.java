/*
 * Static helpers that build a one-button MoaAlertDialog with the given message, show it at once
 * and return it. The string-id forms resolve the text first and delegate.
 */
package com.garsadex.pocket.sangforwidget.dialog;

import android.content.Context;
import android.content.DialogInterface;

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

	/** The listener runs when the dialog closes, by the button or by back. */
	public static MoaAlertDialog showMessage(Context context, int messageId, DialogInterface.OnDismissListener listener) {
		return showMessage(context, context.getString(messageId), listener);
	}

	public static MoaAlertDialog showMessage(Context context, String message, DialogInterface.OnDismissListener listener) {
		MoaAlertDialog dialog = new MoaAlertDialog(context, MoaAlertDialog.ButtonMode.ONE);
		dialog.setMessage(message);
		// Set before show, and the button's own click calls dismiss, so the listener also runs
		// after an ok tap.
		dialog.setOnDismissListener(listener);
		dialog.show();
		return dialog;
	}
}
