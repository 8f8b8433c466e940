/*
 * Builds the dialog's body from its own layout and wires it into the base two-button dialog:
 * bindViews keeps references to the body and its two texts, and every setter here writes through
 * those references, so setters must only be called after bindViews has run. Button text and
 * listeners are passed on to the base dialog's own left and confirm setters.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseDoubleDialog;

/**
 * A dialog with one labelled row that opens a chooser when tapped (setItemClickListener); the row
 * shows the chosen value (setContent) or a hint. Left and right buttons below.
 */
public class ChooseItemDialog extends BaseDoubleDialog {

	private TextView labelView;
	private TextView contentView;
	private View rowView;

	public ChooseItemDialog(Context context) {
		super(context);
	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.dialog_choose_item_body;
	}

	@Override
	protected void bindViews(View body) {
		// The whole body is the clickable row, so a tap anywhere in it, label included, reaches
		// the item listener.
		rowView = body;
		labelView = (TextView) body.findViewById(R.id.choose_item_label);
		contentView = (TextView) body.findViewById(R.id.choose_item_content);
	}

	/**
	 * Like the other view setters, this needs bindViews to have run first, or the field is still
	 * null.
	 */
	public void setLabel(int resId) {
		labelView.setText(resId);
	}

	public void setHint(String hint) {
		contentView.setHint(hint);
	}

	public void setContent(String content) {
		contentView.setText(content);
	}

	public void setItemClickListener(View.OnClickListener listener) {
		rowView.setOnClickListener(listener);
	}

	public void setLeftButtonText(int resId) {
		setLeftButtonText(getContext().getString(resId));
	}

	/**
	 * The right button is the base dialog's confirm button, so its text goes through
	 * setConfirmText.
	 */
	public void setRightButtonText(int resId) {
		setConfirmText(getContext().getString(resId));
	}

	/**
	 * The left button is the base dialog's cancel button.
	 */
	public void setLeftButtonListener(View.OnClickListener listener) {
		setCancelClickListener(listener);
	}

	public void setRightButtonListener(View.OnClickListener listener) {
		setConfirmClickListener(listener);
	}
}
