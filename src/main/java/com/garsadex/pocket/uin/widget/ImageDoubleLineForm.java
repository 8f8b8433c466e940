package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * A choice row with an icon (android:src), a name (android:text) and a description line under it
 * (android:hint); checked, it shows the check mark on the right.
 */
public class ImageDoubleLineForm extends TextImageNormalForm {

	public ImageDoubleLineForm(Context context) {
		this(context, null);
	}

	public ImageDoubleLineForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.src, android.R.attr.text, android.R.attr.hint });
			int icon = a.getResourceId(0, 0);
			CharSequence name = a.getText(1);
			CharSequence description = a.getText(2);
			a.recycle();
			if (icon != 0) {
				setNameIcon(icon);
			}
			if (name != null) {
				setName(name);
			}
			if (description != null) {
				setValue(description);
			}
		}
		setValueGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
		setArrowVisible(false);
		setClickable(true);
	}
}
