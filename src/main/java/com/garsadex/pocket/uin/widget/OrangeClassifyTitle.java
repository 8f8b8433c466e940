/*
 * Stacks an orange heading over a one-pixel divider; unlike ListSeparator, the divider is visible
 * from the start, and showDivider hides or shows it. The text comes from android:text in the
 * layout, or later from either setText.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A section heading in orange, with a divider under it.
 */
public class OrangeClassifyTitle extends LinearLayout {

	private final TextView textView;
	private final View divider;

	public OrangeClassifyTitle(Context context) {
		this(context, null);
	}

	public OrangeClassifyTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		textView = new TextView(context);
		int pad = getResources().getDimensionPixelSize(R.dimen.form_divider_indent);
		// The side padding is the form divider indent and the vertical padding is half of it,
		// using integer division. For example, an indent of 15 px gives 15 px left and right and 7
		// px top and bottom.
		textView.setPadding(pad, pad / 2, pad, pad / 2);
		textView.setTextColor(getResources().getColor(R.color.classify_title_orange));
		textView.setTextSize(14);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		divider = new View(context);
		divider.setBackgroundColor(getResources().getColor(R.color.form_divider));
		addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		if (attrs != null) {
			// 布局中给出的标题(android:text)
			android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
			textView.setText(a.getText(0));
			a.recycle();
		}
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	public void showDivider(boolean show) {
		divider.setVisibility(show ? VISIBLE : GONE);
	}
}
