package com.garsadex.pocket.sangforwidget.dialog;

import android.content.Context;
import android.view.View;

/**
 * A form dialog with a cancel button (left) beside the confirm button (right). Cancel closes the
 * dialog unless a cancel listener is set.
 */
public abstract class BaseDoubleDialog extends BaseFormDialog {

	private View.OnClickListener cancelListener;

	public BaseDoubleDialog(Context context) {
		super(context);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}

	public void setCancelClickListener(View.OnClickListener listener) {
		cancelListener = listener;
	}

	public void setLeftButtonText(CharSequence text) {
		cancelButton.setText(text);
	}
}
