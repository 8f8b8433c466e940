package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * A plain form row: a name (android:text) and a value, which the owner reads back with getValue.
 */
public class Form extends TextImageNormalForm {

	public Form(Context context) {
		this(context, null);
	}

	public Form(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
			CharSequence title = a.getText(0);
			a.recycle();
			if (title != null) {
				setName(title);
			}
		}
		setArrowVisible(false);
	}
}
