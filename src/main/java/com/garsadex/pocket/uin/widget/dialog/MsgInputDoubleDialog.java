/*
 * Two-button dialog with a message text and one editable input that outside touches do not
 * dismiss. Its methods forward directly to these two views, so they must be called after bindViews
 * has set them.
 */
package com.garsadex.pocket.uin.widget.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseDoubleDialog;
import com.garsadex.pocket.uin.widget.PureEditableForm;

public class MsgInputDoubleDialog extends BaseDoubleDialog {
	private TextView msgView;
	private PureEditableForm input;

	public MsgInputDoubleDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);

	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.view_content_of_msg_input_double_dialog;
	}

	@Override
	protected void bindViews(View empty) {
		msgView = (TextView) empty.findViewById(R.id.tv_msg_of_msg_input_double_dialog);
		input = (PureEditableForm) empty.findViewById(R.id.pef_input_of_msg_input_double_dialog);

	}

	/**
	 * set message
	 * 
	 * @param res
	 */
	public void setMessageRes(int res) {
		// Takes a string resource id, not text; TextView.setText(int) looks it up.
		msgView.setText(res);
	}

	/**
	 * set input type
	 * 
	 * @param inputType
	 */
	public void setInputType(int inputType) {
		input.setInputType(inputType);
	}

	/**
	 * set input filters
	 * 
	 * @param filters
	 */
	public void setInputFilters(InputFilter[] filters) {
		// The array is handed on as given; no filters are merged with it here.
		input.setInputFilters(filters);
	}

	/**
	 * get editable text
	 */
	public Editable getEditable() {
		return input.getEditable();
	}

	/**
	 * set text
	 * 
	 * @param text
	 */
	public void setInputText(CharSequence text) {
		// Accepts any CharSequence, not only a String.
		input.setValue(text);
	}

	/**
	 * requestFocus
	 */
	public void requestInputFocus() {
		input.requestFocus();
	}

	/**
	 * set focusableinTouch
	 * 
	 * @param flag
	 */
	public void setFocusableInTouch(boolean flag) {
		// Controls whether the input can take focus from a touch; requestInputFocus asks for focus
		// directly.
		input.setFocusableInTouchMode(flag);
	}

	/**
	 * set input line
	 * 
	 * @param line
	 */
	public void setValueLines(int line) {
		input.setValueLines(line);
	}

	/**
	 * set input max line
	 * 
	 * @param maxline
	 */
	public void setMaxLines(int maxline) {
		input.setValueMaxLine(maxline);
	}

	public void setHintText(String hintText) {
		input.setHint(hintText);
	}

}
