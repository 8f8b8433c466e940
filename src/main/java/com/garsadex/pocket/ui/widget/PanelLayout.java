package com.garsadex.pocket.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The panel below an input bar (expressions, attachments) that is shown in place of the soft
 * keyboard.
 */
public class PanelLayout extends FrameLayout {

	public PanelLayout(Context context) {
		this(context, null);
	}

	public PanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
