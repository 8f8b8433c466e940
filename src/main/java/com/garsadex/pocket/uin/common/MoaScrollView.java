/*
 * Lets code outside the view follow the scroll offset. Setting a listener replaces the earlier
 * one, and null stops the reports.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll change to one listener.
 */
public class MoaScrollView extends ScrollView {

	public interface ScrollListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private ScrollListener scrollListener;

	public MoaScrollView(Context context) {
		super(context);
	}

	public MoaScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoaScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangeListener(ScrollListener listener) {
		this.scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass runs first, so the listener is called after the view has taken its new
		// offset; t is the new vertical offset and oldt the previous one.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
