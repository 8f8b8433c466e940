/*
 * Two-button dialog that shows one text message; unlike the input dialogs here, its constructor
 * leaves touch-outside dismissal as the base class sets it.
 */
package com.garsadex.pocket.uin.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseDoubleDialog;

public class MsgDoubleDialog extends BaseDoubleDialog {
	private TextView msgView;

	public MsgDoubleDialog(Context context) {
		super(context);
	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.view_msg_of_msg_double_dialog;
	}

	@Override
	protected void bindViews(View empty) {
		msgView = (TextView) empty.findViewById(R.id.tv_msg_of_msg_double_dialog);

	}

	/*
	 * set message
	 */
	public void setMessage(String msg) {
		// Throws NullPointerException if called before bindViews.
		msgView.setText(msg);
	}
}
