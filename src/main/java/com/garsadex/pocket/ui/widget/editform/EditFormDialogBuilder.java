/*
 * Wraps one FormFieldDialog and passes each setter through, returning itself so calls chain.
 * setContent puts the current name into the input with the cursor at its end.
 */
package com.garsadex.pocket.ui.widget.editform;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.ui.widget.addform.FormFieldDialog;

/**
 * Builds the dialog that edits a custom form field: as the add dialog, with the current name
 * already in the input box.
 */
public class EditFormDialogBuilder {

	private final FormFieldDialog dialog;

	public EditFormDialogBuilder(Activity activity) {
		dialog = new FormFieldDialog(activity);
	}

	public EditFormDialogBuilder setTitle(String title) {
		dialog.setTitle(title);
		return this;
	}

	public EditFormDialogBuilder setHint(String hint) {
		dialog.setHint(hint);
		return this;
	}

	/**
	 * Typed and pasted text stays within the limit set by setMaxLength.
	 */
	public EditFormDialogBuilder setContent(String content) {
		dialog.setContent(content);
		return this;
	}

	public EditFormDialogBuilder setMaxLength(int maxLength) {
		dialog.setMaxLength(maxLength);
		return this;
	}

	public EditFormDialogBuilder setTypeLabel(String label) {
		dialog.setTypeLabel(label);
		return this;
	}

	public EditFormDialogBuilder setTypeIntent(Intent intent, int requestCode) {
		dialog.setTypeIntent(intent, requestCode);
		return this;
	}

	public EditFormDialogBuilder setTypeDescription(String description) {
		dialog.setTypeDescription(description);
		return this;
	}

	/**
	 * Returns the same dialog on every call; the caller adds buttons and shows it.
	 */
	public FormFieldDialog getDialog() {
		return dialog;
	}
}
