/*
 * Has only the constructor used for inflation, so it is created from layouts. Its text is aligned
 * right and centred vertically.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 靠右显示一行小字的条（如输入框下的字数统计）。
 */
public class RightTextBar extends TextView {

	public RightTextBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	}
}
