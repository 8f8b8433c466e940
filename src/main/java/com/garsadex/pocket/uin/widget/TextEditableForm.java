/*
 * Inflates widget_text_editable_form into itself and keeps its name text, its EditText and its two
 * dividers; the methods work only on these four views, so the layout must contain all four ids.
 * The name and hint can come from android:text and android:hint or from setters, and getEditText
 * exposes the box. setEnabled also passes the state to the box, because enabling or disabling a
 * ViewGroup does not reach its children.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A form row with a name on the left and an input box on the right, with dividers above and
 * below. Disabled, the box takes no typing.
 */
public class TextEditableForm extends LinearLayout {

	private final TextView nameView;
	private final EditText editText;
	private final View topDivider;
	private final View bottomDivider;

	public TextEditableForm(Context context) {
		this(context, null);
	}

	public TextEditableForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// attachToRoot is true, so the inflated views become children of this LinearLayout, and
		// the findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.widget_text_editable_form, this, true);
		nameView = (TextView) findViewById(R.id.editable_form_name);
		editText = (EditText) findViewById(R.id.editable_form_value);
		topDivider = findViewById(R.id.editable_form_top_divider);
		bottomDivider = findViewById(R.id.editable_form_bottom_divider);
		if (attrs != null) {
			// the name and the hint may be given in the layout (android:text, android:hint)
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text, android.R.attr.hint });
			nameView.setText(a.getText(0));
			editText.setHint(a.getText(1));
			a.recycle();
		}
	}

	public void setName(CharSequence name) {
		nameView.setText(name);
	}

	public void setName(int resId) {
		nameView.setText(resId);
	}

	public EditText getEditText() {
		return editText;
	}

	public void setValue(CharSequence value) {
		// Unlike PureEditableForm.setValue, this leaves the cursor where EditText puts it;
		// setSelection moves it separately.
		editText.setText(value);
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

	public void setSelection(int index) {
		// The index must lie within the current text length, or EditText throws
		// IndexOutOfBoundsException.
		editText.setSelection(index);
	}

	/** The box as a place to type: left aligned, several lines. */
	public void setupInputStyle() {
		editText.setGravity(android.view.Gravity.LEFT | android.view.Gravity.TOP);
		editText.setSingleLine(false);
		editText.setMinLines(2);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		editText.setEnabled(enabled);
	}

	public void showTopDivider(boolean show) {
		topDivider.setVisibility(show ? VISIBLE : GONE);
	}

	public void showBottomDivider(boolean show) {
		bottomDivider.setVisibility(show ? VISIBLE : GONE);
	}

	public void setBottomDividerIndent(boolean indent) {
		// LayoutParams here means LinearLayout.LayoutParams, so the cast only holds if the
		// divider's parent in the inflated layout is a LinearLayout. The margin is either the form
		// divider indent or 0, and setLayoutParams applies the new margin at the next layout.
		LayoutParams lp = (LayoutParams) bottomDivider.getLayoutParams();
		lp.leftMargin = indent ? getResources().getDimensionPixelSize(R.dimen.form_divider_indent) : 0;
		bottomDivider.setLayoutParams(lp);
	}
}
