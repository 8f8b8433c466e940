/*
 * A text bar whose words and background colour can change at run time, and whose layout background
 * can be restored after a colour replaced it.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 表单上方的一行提示条：setTips 换文字，setBgColor 换底色（如余额不足时的警示色），
 * resetBgColor 回到布局里给的底色。
 */
public class TipsBar extends TextView {

	private final Drawable defaultBg;

	public TipsBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Captured before any setBgColor call, so resetBgColor brings back the layout's own
		// drawable, which is null if the layout gave none.
		defaultBg = getBackground();
	}

	public void setTips(CharSequence tips) {
		setText(tips);
	}

	public void setBgColor(int color) {
		setBackground(new ColorDrawable(color));
	}

	public void resetBgColor() {
		setBackground(defaultBg);
	}
}
