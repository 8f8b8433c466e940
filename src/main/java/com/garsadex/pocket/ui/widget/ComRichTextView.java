package com.garsadex.pocket.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view for rich text: subclasses fill it with spans; links in it take the span colour
 * (the view's link colour, android:textColorLink).
 */
public class ComRichTextView extends TextView {

	public ComRichTextView(Context context) {
		super(context);
	}

	public ComRichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The colour of link spans. */
	public int getSpanColor() {
		return getLinkTextColors() != null ? getLinkTextColors().getDefaultColor() : 0xFF2F87E5;
	}
}
