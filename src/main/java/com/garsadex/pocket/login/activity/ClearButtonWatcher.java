/*
 * Shows a clear button only while an EditText holds text, and empties the field when the button is
 * clicked. The constructor sets the starting visibility and the click handler. Later text changes
 * only reach afterTextChanged once the caller registers this watcher on the field.
 */
package com.garsadex.pocket.login.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * 输入框有内容时显示清除按钮，点击清除按钮清空输入框
 */
public class ClearButtonWatcher implements TextWatcher {

	private final View clearButton;

	public ClearButtonWatcher(final EditText editText, View clearButton) {
		this.clearButton = clearButton;
		clearButton.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged, which then hides the button.
				editText.setText("");
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
