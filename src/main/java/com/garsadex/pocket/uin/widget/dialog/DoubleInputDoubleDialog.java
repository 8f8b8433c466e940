/*
 * Form dialog with two editable inputs taken from its layout; touches outside the window do not
 * dismiss it.
 */
package com.garsadex.pocket.uin.widget.dialog;

import android.content.Context;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseFormDialog;
import com.garsadex.pocket.uin.widget.PureEditableForm;

public class DoubleInputDoubleDialog extends BaseFormDialog {
	private PureEditableForm inputOne, inputTwo;

	public DoubleInputDoubleDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.view_msg_of_double_input_double_dialog;
	}

	@Override
	protected void bindViews(View empty) {
		// Both fields are looked up in the view passed to bindViews; the dialog offers no accessor
		// for them.
		inputOne = (PureEditableForm) empty.findViewById(R.id.pef_input_one_of_double_input_double_dialog);
		inputTwo = (PureEditableForm) empty.findViewById(R.id.pef_input_two_of_double_input_double_dialog);
	}

}
