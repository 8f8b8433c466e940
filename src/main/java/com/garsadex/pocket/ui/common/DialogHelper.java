/*
 * Wraps MoaSelectDialog, MoaAlertDialog and InputDoubleDialog. Each method configures a dialog,
 * shows it and returns it, so the caller can still adjust or dismiss it. The overloads that take
 * resource ids resolve the strings first and then delegate to the String versions.
 */
package com.garsadex.pocket.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.uin.widget.dialog.InputDoubleDialog;

import java.util.List;

/**
 * Shows the app's standard dialogs in one call.
 */
public class DialogHelper {

	/** Told the text typed into an input dialog; it closes the dialog when the text is accepted. */
	public interface InputCallback {
		void onConfirm(Dialog dialog, String input);
	}

	public static MoaSelectDialog showSelectDialog(Context context, String title, String[] items,
			MoaSelectDialog.OnItemSelectListener listener) {
		MoaSelectDialog dialog = new MoaSelectDialog(context, title, items, listener);
		// Select dialogs also close on a tap outside.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	public static MoaSelectDialog showSelectDialog(Context context, String title, List<String> items,
			MoaSelectDialog.OnItemSelectListener listener) {
		// Converts the list to an array; a null list throws.
		return showSelectDialog(context, title, items.toArray(new String[items.size()]), listener);
	}

	/** Asks yes or no; yes runs the listener. */
	public static MoaAlertDialog showConfirmDialog(Context context, int messageId, View.OnClickListener onYes) {
		// Uses the app's standard ok and cancel labels.
		return showConfirmDialog(context, context.getString(messageId), context.getString(R.string.moa_alert_ok),
				context.getString(R.string.moa_alert_cancel), onYes);
	}

	public static MoaAlertDialog showConfirmDialog(Context context, String message, String yes, String no,
			View.OnClickListener onYes) {
		MoaAlertDialog dialog = new MoaAlertDialog(context);
		dialog.setMessage(message);
		dialog.setPositiveText(yes);
		dialog.setNegativeText(no);
		dialog.setPositiveListener(onYes);
		dialog.show();
		return dialog;
	}

	/** A titled yes-or-no question with a message below the title. */
	public static MoaAlertDialog showConfirmDialogWithMessage(Context context, int titleId, int messageId,
			View.OnClickListener onYes) {
		// No button texts are set here, unlike showConfirmDialog, so the dialog shows its own
		// labels.
		MoaAlertDialog dialog = new MoaAlertDialog(context);
		dialog.setTitle(titleId);
		dialog.setMessage(context.getString(messageId));
		dialog.setPositiveListener(onYes);
		dialog.show();
		return dialog;
	}

	/** A message with one button. */
	public static MoaAlertDialog showAlert(Context context, String message, String button, View.OnClickListener onButton) {
		MoaAlertDialog dialog = new MoaAlertDialog(context, MoaAlertDialog.ButtonMode.ONE);
		dialog.setMessage(message);
		dialog.setPositiveText(button);
		dialog.setPositiveListener(onButton);
		dialog.show();
		return dialog;
	}

	public static MoaAlertDialog showAlert(Context context, int messageId, int buttonId, View.OnClickListener onButton,
			boolean cancelable) {
		MoaAlertDialog dialog = showAlert(context, context.getString(messageId), context.getString(buttonId), onButton);
		// Applied after show; false keeps the back key from closing the alert.
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/** A title over the given view, with a cancel and an ok button. */
	public static MoaAlertDialog showCustomDialog(Context context, String title, final View content, String cancel,
			String ok, View.OnClickListener onCancel, View.OnClickListener onOk) {
		// Subclassed so content is added once the dialog's layout exists, in onCreate.
		MoaAlertDialog dialog = new MoaAlertDialog(context) {
			@Override
			protected void onCreate(android.os.Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				ViewGroup body = (ViewGroup) findViewById(R.id.moa_alert_body);
				// A view can have only one parent, so it is detached first; this lets the same
				// view be shown in a later dialog.
				if (content.getParent() != null) {
					((ViewGroup) content.getParent()).removeView(content);
				}
				body.addView(content);
			}
		};
		dialog.setTitle(title);
		dialog.setNegativeText(cancel);
		dialog.setPositiveText(ok);
		dialog.setNegativeListener(onCancel);
		dialog.setPositiveListener(onOk);
		dialog.show();
		return dialog;
	}

	/** One input box holding value; confirm hands the typed text to the callback. */
	public static InputDoubleDialog showInputDialog(Context context, String title, String value, String hint,
			final InputCallback callback) {
		final InputDoubleDialog dialog = new InputDoubleDialog(context);
		dialog.setTitle(title);
		dialog.setHintText(hint);
		dialog.setInputValue(value);
		EditText edit = dialog.getEditText();
		// Puts the cursor after the preset value.
		edit.setSelection(edit.length());
		dialog.setAutoShowKeyboard(true);
		dialog.setConfirmClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a callback, closing is left to it, so the dialog stays open when the input
				// is rejected; without a callback, confirm simply closes it.
				if (callback != null) {
					callback.onConfirm(dialog, dialog.getInputValue());
				} else {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
		return dialog;
	}
}
