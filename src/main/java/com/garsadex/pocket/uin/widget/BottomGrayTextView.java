package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A line of small gray text on a light gray band, for the bottom of a screen (e.g. the receiver
 * of a delivery).
 */
public class BottomGrayTextView extends TextView {

	public BottomGrayTextView(Context context) {
		this(context, null);
	}

	public BottomGrayTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFF0F0F0);
		setTextColor(0xFF999999);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		setPadding(pad, pad / 2, pad, pad / 2);
	}
}
