package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A form row with an icon before its name (android:src) and a tappable value, e.g. a customer's
 * map address that opens the map.
 */
public class IconForm extends Form {

	public IconForm(Context context) {
		this(context, null);
	}

	public IconForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNameIconFromAttrs(context, attrs);
		setArrowVisible(true);
		setClickable(true);
	}
}
