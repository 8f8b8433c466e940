/*
 * Wraps one full-width EditText with top-left gravity and passes each setter straight to it.
 * getEditText exposes the box for anything not wrapped here. Values come back as a String, either
 * whole or trimmed. reset and requestInputFocus combine box calls for clearing the box and for
 * starting to type.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A form row that is only an input box: no name, just the value being typed.
 */
public class PureEditableForm extends LinearLayout {

	private final EditText editText;

	public PureEditableForm(Context context) {
		this(context, null);
	}

	public PureEditableForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		editText = new EditText(context);
		editText.setGravity(Gravity.TOP | Gravity.LEFT);
		editText.setTextSize(16);
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public EditText getEditText() {
		return editText;
	}

	public Editable getEditable() {
		return editText.getText();
	}

	public void setValue(CharSequence value) {
		editText.setText(value);
		// Puts the cursor after the new text, so typing continues at the end instead of the start.
		editText.setSelection(editText.length());
	}

	public String getValue() {
		return editText.getText().toString();
	}

	public String getValueTrim() {
		return getValue().trim();
	}

	public void setHint(CharSequence hint) {
		editText.setHint(hint);
	}

	public void setHint(int resId) {
		editText.setHint(resId);
	}

	public void setInputType(int type) {
		editText.setInputType(type);
	}

	public void setInputFilters(InputFilter[] filters) {
		editText.setFilters(filters);
	}

	/** At most this many characters can be typed. */
	public void setValueMaxLen(int length) {
		// The length limit replaces every filter set before, including those from setInputFilters.
		// A later setInputFilters call likewise drops this limit.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	public void setValueMinLine(int lines) {
		editText.setMinLines(lines);
	}

	public void setValueMaxLine(int lines) {
		editText.setMaxLines(lines);
	}

	public void setValueLines(int lines) {
		editText.setLines(lines);
	}

	public void clearError() {
		editText.setError(null);
	}

	/** Empty again, with no error shown. */
	public void reset() {
		editText.setText("");
		clearError();
	}

	/** Puts the cursor in the box and brings up the keyboard. */
	public void requestInputFocus() {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService may return null, and then the keyboard request is skipped; focus has
		// already moved either way.
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
