/*
 * Form dialog with one editable input that outside touches do not dismiss; it returns the text
 * from the input's getValueTrim and can set the value to empty.
 */
package com.garsadex.pocket.uin.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseFormDialog;
import com.garsadex.pocket.uin.widget.PureEditableForm;

public class InputSingleDialog extends BaseFormDialog {

	/**
	 * Protected, so subclasses can reach the input directly; it is null until bindViews runs.
	 */
	protected PureEditableForm input;

	public InputSingleDialog(Context context) {
		super(context);
		this.setCanceledOnTouchOutside(false);
	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.view_msg_of_input_single_dialog;
	}

	@Override
	protected void bindViews(View empty) {
		input = (PureEditableForm) empty.findViewById(R.id.pef_input_of_input_single_dialog);
	}

	public EditText getEditText() {
		return input.getEditText();
	}

	public String getInputText() {
		return input.getValueTrim();
	}

	public void clearText() {
		input.setValue("");
	}
}
