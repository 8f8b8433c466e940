package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The multi-line input of a form. Its bottom space leaves room for a bar drawn over its lower edge
 * (e.g. a word count).
 */
public class FormEditText extends EditText {

	private int basePaddingBottom = -1;

	public FormEditText(Context context) {
		super(context);
	}

	public FormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getTextTrim() {
		return getText().toString().trim();
	}

	/** Adds this many pixels below the text, on top of the padding the view had. */
	public void setBottomSpace(int space) {
		if (basePaddingBottom < 0) {
			basePaddingBottom = getPaddingBottom();
		}
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), basePaddingBottom + space);
	}
}
