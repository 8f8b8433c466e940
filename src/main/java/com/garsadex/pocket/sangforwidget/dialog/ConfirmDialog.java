/*
 * Builds a confirm dialog on the shared form layout: a title, a content group that starts with a
 * plain message text view, and left and right buttons. Both buttons close the dialog until
 * setLeftClickListener or setRightClickListener replaces that handler. A replacement does not
 * dismiss by itself. setCustomView swaps the content and may point getMessageView at a text view
 * inside the new content.
 */
package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A confirm dialog: title, a message or a custom view, and left/right buttons. A button without
 * a listener closes the dialog.
 */
public class ConfirmDialog extends Dialog {

	private final TextView titleView;
	private final TextView leftButton;
	private final TextView rightButton;
	private final ViewGroup content;
	/**
	 * Not final because setCustomView can point it at a text view in the custom content.
	 */
	private TextView messageView;

	public ConfirmDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(context).inflate(R.layout.dialog_base_form, null);
		titleView = (TextView) root.findViewById(R.id.base_form_dialog_title);
		leftButton = (TextView) root.findViewById(R.id.base_form_dialog_cancel);
		rightButton = (TextView) root.findViewById(R.id.base_form_dialog_confirm);
		content = (ViewGroup) root.findViewById(R.id.base_form_dialog_content);
		messageView = new TextView(context);
		// TextView.setTextSize with one argument takes scaled pixels.
		messageView.setTextSize(16);
		messageView.setTextColor(0xFF333333);
		content.addView(messageView);
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		leftButton.setOnClickListener(close);
		rightButton.setOnClickListener(close);
		setContentView(root);
	}

	/**
	 * Puts the view in place of the message. Its R.id.tv_msg text view, when it has one, becomes
	 * the message view.
	 */
	public void setCustomView(View view) {
		content.removeAllViews();
		content.addView(view);
		View msg = view.findViewById(R.id.tv_msg);
		// instanceof also rejects null, so a custom view without that id leaves messageView on the
		// default text view, which is no longer shown.
		if (msg instanceof TextView) {
			messageView = (TextView) msg;
		}
	}

	public TextView getMessageView() {
		return messageView;
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setTitleVisibility(int visibility) {
		titleView.setVisibility(visibility);
	}

	public void setLeftText(int resId) {
		leftButton.setText(resId);
	}

	public void setRightText(int resId) {
		rightButton.setText(resId);
	}

	public void setLeftClickListener(View.OnClickListener listener) {
		// This replaces the closing listener, so the dialog stays open unless the new listener
		// dismisses it; passing null makes a click do nothing.
		leftButton.setOnClickListener(listener);
	}

	public void setRightClickListener(View.OnClickListener listener) {
		rightButton.setOnClickListener(listener);
	}
}
