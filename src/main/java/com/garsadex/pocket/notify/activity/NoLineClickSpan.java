/*
 * A clickable text span drawn in a fixed color without an underline. On click it passes the
 * widget, its text and an attached value to the listener; with a null listener, clicks do nothing.
 */
package com.garsadex.pocket.notify.activity;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 不带下划线的可点击文字：以给定颜色显示，点击时把文字和附带的对象交给 SpanClickListener
 */
public class NoLineClickSpan extends ClickableSpan {

	private final SpanClickListener listener;
	private final String text;
	private final Object val;
	private final int color;

	public NoLineClickSpan(SpanClickListener listener, String text, Object val, int color) {
		this.listener = listener;
		this.text = text;
		this.val = val;
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View widget) {
		if (listener != null) {
			listener.onSpanClick(widget, text, val);
		}
	}
}
