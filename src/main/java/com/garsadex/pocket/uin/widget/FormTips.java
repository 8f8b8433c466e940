/*
 * Shows grey hint text under a form, using 13 sp text and a padding based on the form divider
 * indent.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A small grey hint under a form.
 */
public class FormTips extends TextView {

	public FormTips(Context context) {
		this(context, null);
	}

	public FormTips(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = getResources().getDimensionPixelSize(R.dimen.form_divider_indent);
		// An indent of 30 px gives 30 px on the left and right and 15 px above and below.
		setPadding(pad, pad / 2, pad, pad / 2);
		setTextColor(getResources().getColor(R.color.form_value_hint_text));
		setTextSize(13);
	}

	public void setTips(CharSequence tips) {
		setText(tips);
	}

	public void setTips(int resId) {
		setText(resId);
	}
}
