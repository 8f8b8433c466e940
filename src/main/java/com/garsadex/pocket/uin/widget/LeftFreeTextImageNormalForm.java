package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A form row whose name takes the width it needs, the value the rest.
 */
public class LeftFreeTextImageNormalForm extends TextImageNormalForm {

	public LeftFreeTextImageNormalForm(Context context) {
		this(context, null);
	}

	public LeftFreeTextImageNormalForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLeftWidthAndWeight(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		setRightWidthAndWeight(0, 1);
	}
}
