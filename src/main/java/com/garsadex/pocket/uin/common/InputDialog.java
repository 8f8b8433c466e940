/*
 * Builds a cancel-and-confirm dialog whose body, from dialog_input_body, holds a message view and
 * an input box that bindViews keeps in two fields. The builder gathers a title and a message and
 * applies them in create, which also turns on keyboard auto-show. The listener setters only pass
 * through to the base dialog's click setters.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.dialog.BaseDoubleDialog;

/**
 * A dialog with a title, a message and one input box above cancel and confirm. Made through
 * {@link InputDialogBuilder}; the caller reads the input from {@link #getEditText()}.
 */
public class InputDialog extends BaseDoubleDialog {

	private TextView contentView;
	private EditText editText;

	public InputDialog(Context context) {
		super(context);
	}

	@Override
	protected Integer getLayoutId() {
		return R.layout.dialog_input_body;
	}

	@Override
	protected void bindViews(View body) {
		contentView = (TextView) body.findViewById(R.id.input_dialog_content);
		editText = (EditText) body.findViewById(R.id.input_dialog_edit);
	}

	/**
	 * Returns the same box as getEditText, so the base dialog and callers work on one input view.
	 */
	@Override
	protected EditText getEditTextView() {
		return editText;
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * Uses contentView, so it works only once bindViews has stored the views; create calls it
	 * straight after the constructor. A null or empty message hides the view: setContent("")
	 * leaves no blank line above the input box.
	 */
	public void setContent(CharSequence content) {
		contentView.setText(content);
		contentView.setVisibility(content == null || content.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setCancelListener(View.OnClickListener listener) {
		setCancelClickListener(listener);
	}

	public void setConfirmListener(View.OnClickListener listener) {
		setConfirmClickListener(listener);
	}

	public static class InputDialogBuilder {
		private final Context context;
		private CharSequence title;
		private CharSequence content;

		public InputDialogBuilder(Context context) {
			this.context = context;
		}

		/**
		 * Resolves the string at once with the builder's context; a title never set stays null and
		 * is passed on as null.
		 */
		public InputDialogBuilder setTitle(int titleId) {
			title = context.getString(titleId);
			return this;
		}

		public InputDialogBuilder setContent(CharSequence content) {
			this.content = content;
			return this;
		}

		/**
		 * Each call makes a new dialog from the current title and message.
		 */
		public InputDialog create() {
			InputDialog dialog = new InputDialog(context);
			dialog.setTitle(title);
			dialog.setContent(content);
			dialog.setAutoShowKeyboard(true);
			return dialog;
		}
	}
}
