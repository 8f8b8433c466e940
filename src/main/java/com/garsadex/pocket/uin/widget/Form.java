package com.garsadex.pocket.uin.widget;

import android.content.Context;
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
		setArrowVisible(false);
	}
}
