package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A button that sits under a form, attached to it: full width, centred text in the link colour.
 */
public class AttachedFormButton extends TextView {

	public AttachedFormButton(Context context) {
		this(context, null);
	}

	public AttachedFormButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setMinHeight((int) (44 * getResources().getDisplayMetrics().density));
		setTextColor(getResources().getColor(R.color.form_name_text));
		setClickable(true);
	}
}
