package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Form tips that act as a link (e.g. "learn more"): tapping them tells the listener.
 */
public class LinkableFormTips extends FormTips {

	public interface OnLinkClickListener {
		void onLinkClick();
	}

	public LinkableFormTips(Context context) {
		this(context, null);
	}

	public LinkableFormTips(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(0xFF1E88E5);
	}

	public void setOnLinkClickListener(final OnLinkClickListener listener) {
		setOnClickListener(listener == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLinkClick();
			}
		});
	}
}
