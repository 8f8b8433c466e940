/*
 * A TextView that turns web addresses in its text into clickable links; both constructors set the
 * same mask, so creating it in code and inflating it from XML behave the same.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 产品介绍：文字中的网址可以点开
 */
public class AlxUrlTextView extends TextView {

	public AlxUrlTextView(Context context) {
		super(context);
		setAutoLinkMask(Linkify.WEB_URLS);
	}

	public AlxUrlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAutoLinkMask(Linkify.WEB_URLS);
	}
}
