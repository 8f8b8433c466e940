/*
 * Two-button dialog holding one editable input; its setters and getters forward to that input, and
 * outside touches do not close it.
 */
package com.garsadex.pocket.uin.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseDoubleDialog;
import com.garsadex.pocket.uin.widget.PureEditableForm;

public class InputDoubleDialog extends BaseDoubleDialog {
	private PureEditableForm input;

	public InputDoubleDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.view_content_of_input_double_dialog;
	}

	@Override
	protected void bindViews(View empty) {
		input = (PureEditableForm) empty.findViewById(R.id.pef_input_of_input_double_dialog);
	}

	/*
	 * set min lines of input
	 */
	public void setMinLines(int lines) {
		// Every forwarding method assumes bindViews has already set input; called earlier they
		// throw NullPointerException, unlike getEditTextView, which returns null.
		input.setValueMinLine(lines);
	}

	/*
	 * clear input value
	 */
	public void clearInput() {
		input.setValue("");
	}

	/*
	 * set input max length
	 */
	public void setMaxLength(int length) {
		input.setValueMaxLen(length);
	}

	/*
	 * set error clear
	 */
	public void clearError() {
		input.clearError();
	}

	/*
	 * get input value
	 */
	public String getInputValue() {
		// Returns the value from the input's getValue; InputSingleDialog reads getValueTrim
		// instead.
		return input.getValue();
	}

	@Override
	protected EditText getEditTextView() {
		if (input != null) {
			return input.getEditText();
		}
		return null;
	}

	/*
	 * set hint R.res
	 */
	public void setHintRes(int res) {
		input.setHint(res);
	}

	/*
	 * set hint text
	 */
	public void setHintText(String hint) {
		input.setHint(hint);
	}

	/*
	 * set Three Lines
	 */
	public void setThreeLines() {
		// Sets only a minimum of three lines; it sets no maximum.
		setMinLines(3);
	}

	/*
	 * set input value
	 */
	public void setInputValue(String value) {
		input.setValue(value);
	}

	/**
	 * get edit text
	 */
	public EditText getEditText() {
		return input.getEditText();
	}

	public void reset() {
		this.input.reset();
	}

}
