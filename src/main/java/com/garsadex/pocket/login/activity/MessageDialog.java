/*
 * Message-only dialog built on the base ok/cancel dialog; callers set its text through setMessage
 * after construction.
 */
package com.garsadex.pocket.login.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseOkCancelDialog;

/**
 * 信息展示
 */
public class MessageDialog extends BaseOkCancelDialog {
	TextView msgView;

	public MessageDialog(Context context) {
		super(context);
		// Both buttons are hidden, so only the message shows.
		setCancelButtonVisibility(View.GONE);
		setOkButtonVisibility(View.GONE);
		setContentLayout(R.layout.view_register_dlg_msg);
		msgView = (TextView)findViewById(R.id.tv_msg);
	}

	/**
	 * Depends on the constructor having found tv_msg in the content layout, since msgView is
	 * assigned only there.
	 */
	public void setMessage(String message) {
		msgView.setText(message);
	}
}
