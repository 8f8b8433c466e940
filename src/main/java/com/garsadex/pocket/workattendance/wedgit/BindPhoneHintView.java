/*
 * A text bar for a sign-in not made with the bound phone: show sets the hint text, and refresh
 * reapplies the text and background colors and redraws the bar.
 */
package com.garsadex.pocket.workattendance.wedgit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 签到未使用绑定手机时的提示条
 */
public class BindPhoneHintView extends TextView {

	public BindPhoneHintView(Context context) {
		super(context);
	}

	public BindPhoneHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
		setText(R.string.wa_bind_phone_hint);
	}

	/**
	 * 按当前设置重画提示
	 */
	public void refresh() {
		setTextColor(getResources().getColor(R.color.wa_hint_text));
		setBackgroundColor(getResources().getColor(R.color.wa_hint_background));
		invalidate();
	}
}
