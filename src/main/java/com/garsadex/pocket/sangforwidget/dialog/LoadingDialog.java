/*
 * A titleless dialog around the loading layout's message text. The static helpers create, label
 * and show one in a single call and return it, so the caller can dismiss it when the work ends.
 */
package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A spinner with a message, shown while work runs. It cannot be cancelled by touching outside.
 */
public class LoadingDialog extends Dialog {

	private final TextView messageView;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		messageView = (TextView) findViewById(R.id.loading_dialog_message);
		// Only outside touches are blocked; the back key can still cancel it because setCancelable
		// is left at the Dialog default.
		setCanceledOnTouchOutside(false);
	}

	public static LoadingDialog showLoading(Context context, int messageId) {
		return showLoading(context, context.getString(messageId));
	}

	public static LoadingDialog showLoading(Context context, String message) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.updateMessage(message);
		dialog.show();
		return dialog;
	}

	public void updateMessage(String message) {
		messageView.setText(message);
		// A null or empty message hides the text view, leaving only the spinner.
		messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
	}
}
