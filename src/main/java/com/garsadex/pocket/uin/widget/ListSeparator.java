/*
 * Lays out a full-width text over a one-pixel divider on a grey background. The divider starts
 * GONE, and only showBottomDivider brings it back. setText sets the heading from a string or a
 * string resource.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A group heading between list items: a grey band with a small text, and an optional divider
 * below it.
 */
public class ListSeparator extends LinearLayout {

	private final TextView textView;
	private final View bottomDivider;

	public ListSeparator(Context context) {
		this(context, null);
	}

	public ListSeparator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.activity_bg2));
		textView = new TextView(context);
		int pad = getResources().getDimensionPixelSize(R.dimen.form_divider_indent);
		// The side padding is the form divider indent, the same margin TextEditableForm can give
		// its bottom divider, so the heading lines up with indented rows. Top and bottom get half
		// of it.
		textView.setPadding(pad, pad / 2, pad, pad / 2);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(getResources().getColor(R.color.form_value_hint_text));
		// The size is in scaled pixels, since TextView.setTextSize(float) takes sp.
		textView.setTextSize(13);
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		bottomDivider = new View(context);
		bottomDivider.setBackgroundColor(getResources().getColor(R.color.form_divider));
		bottomDivider.setVisibility(GONE);
		addView(bottomDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	public void showBottomDivider(boolean show) {
		bottomDivider.setVisibility(show ? VISIBLE : GONE);
	}
}
