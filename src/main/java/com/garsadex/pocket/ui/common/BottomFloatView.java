/*
 * Builds its two children in code, the icon above the text, centered horizontally. Callers set the
 * icon, its background and the text by resource id.
 */
package com.garsadex.pocket.ui.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button floating at the bottom of a screen: a round icon (with its own background) and a
 * text under it.
 */
public class BottomFloatView extends LinearLayout {

	private final ImageView iconView;
	private final TextView textView;

	public BottomFloatView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Clickable, so the whole column takes taps, not just the icon.
		setClickable(true);
		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.CENTER);
		// 48 dp converted to pixels, for example 96 px at density 2.0.
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		addView(iconView, new LayoutParams(size, size));
		textView = new TextView(context);
		textView.setTextSize(12);
		textView.setTextColor(0xFF333333);
		textView.setGravity(Gravity.CENTER);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
	}

	public void setIconBackground(int resId) {
		iconView.setBackgroundResource(resId);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}
}
