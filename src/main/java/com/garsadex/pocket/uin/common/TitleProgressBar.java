package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The small spinning progress indicator shown as a title bar item.
 */
public class TitleProgressBar extends ProgressBar {

	public TitleProgressBar(Context context) {
		this(context, null);
	}

	public TitleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleSmall);
		setIndeterminate(true);
	}
}
