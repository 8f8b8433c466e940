/*
 * Shows a read-only text in a horizontal row with 14 dp of padding on every side. setValue with a
 * string resource is the only way the text is set.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 只显示一行文字的表单行（不可编辑，没有图标和箭头）。
 */
public class PlainTextForm extends LinearLayout {

	private final TextView valueView;

	public PlainTextForm(Context context) {
		this(context, null);
	}

	public PlainTextForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// applyDimension turns 14 dp into pixels for this screen, and the int cast truncates the
		// result; at density 2 this gives 28 px.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
		setPadding(padding, padding, padding, padding);
		valueView = new TextView(context);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setValue(int resId) {
		valueView.setText(resId);
	}
}
