package com.garsadex.pocket.ui.widget.addform;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the dialog that adds a custom form field: name (hint, length limit) and type row.
 */
public class AddFormDialogBuilder {

	private final FormFieldDialog dialog;

	public AddFormDialogBuilder(Activity activity) {
		dialog = new FormFieldDialog(activity);
	}

	public AddFormDialogBuilder setTitle(String title) {
		dialog.setTitle(title);
		return this;
	}

	public AddFormDialogBuilder setHint(String hint) {
		dialog.setHint(hint);
		return this;
	}

	public AddFormDialogBuilder setMaxLength(int maxLength) {
		dialog.setMaxLength(maxLength);
		return this;
	}

	public AddFormDialogBuilder setTypeLabel(String label) {
		dialog.setTypeLabel(label);
		return this;
	}

	/** Tapping the type row starts this intent for a result with the request code. */
	public AddFormDialogBuilder setTypeIntent(Intent intent, int requestCode) {
		dialog.setTypeIntent(intent, requestCode);
		return this;
	}

	public AddFormDialogBuilder setTypeDescription(String description) {
		dialog.setTypeDescription(description);
		return this;
	}

	public FormFieldDialog getDialog() {
		return dialog;
	}
}
