/*
 * Stacks a hidden top divider, a centred white text view and a hidden bottom divider, all full
 * width. The text comes from android:text in the layout or from either setText. The two show
 * methods switch each divider between VISIBLE and GONE on its own. A GONE divider takes no space,
 * so the row is only as tall as the text view until a divider is shown.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A full-width button row standing apart from the form (e.g. delete), with optional dividers.
 */
public class IsolatedFormButton extends LinearLayout {

	private final TextView textView;
	private final View topDivider;
	private final View bottomDivider;

	public IsolatedFormButton(Context context) {
		this(context, null);
	}

	public IsolatedFormButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		topDivider = divider(context);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(Color.WHITE);
		textView.setTextColor(getResources().getColor(R.color.form_button_text));
		textView.setTextSize(16);
		// The minimum height keeps the row as tall as a common title bar, even when the text is
		// short or empty.
		textView.setMinHeight(getResources().getDimensionPixelSize(R.dimen.title_common_height));
		bottomDivider = divider(context);
		// Each divider is one pixel tall, not one dp.
		addView(topDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(bottomDivider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		if (attrs != null) {
			// 布局给出的文字（android:text）
			android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
			textView.setText(a.getText(0));
			a.recycle();
		}
	}

	/**
	 * Both dividers come from here, so both start GONE until showTopDivider or showBottomDivider
	 * is called.
	 */
	private static View divider(Context context) {
		View v = new View(context);
		v.setBackgroundColor(context.getResources().getColor(R.color.form_divider));
		v.setVisibility(GONE);
		return v;
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	public void showTopDivider(boolean show) {
		topDivider.setVisibility(show ? VISIBLE : GONE);
	}

	public void showBottomDivider(boolean show) {
		bottomDivider.setVisibility(show ? VISIBLE : GONE);
	}
}
