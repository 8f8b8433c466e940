package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A choice chip for SelectLayout: a text on a background, with a mark icon that shows while the
 * chip is selected. Selected and enabled states reach the text and the background.
 */
public class IconTextSelectView extends LinearLayout {

	private final ImageView iconView;
	private final TextView textView;

	public IconTextSelectView(Context context) {
		this(context, null);
	}

	public IconTextSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		setPadding(pad, pad / 2, pad, pad / 2);
		iconView = new ImageView(context);
		iconView.setVisibility(GONE);
		addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		textView = new TextView(context);
		textView.setPadding(pad / 2, 0, 0, 0);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
	}

	public void setText(int resId) {
		textView.setText(resId);
	}

	public void setContentBg(int resId) {
		setBackgroundResource(resId);
	}

	/** The text size in pixels. */
	public void setTextSize(int px) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		iconView.setVisibility(selected ? VISIBLE : GONE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textView.setEnabled(enabled);
		iconView.setEnabled(enabled);
	}
}
