package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garsadex.natgas.R;

/**
 * A tappable form row that leads to another screen: the title (android:text), a value and an
 * arrow. The mark before the title shows a selected state, e.g. when a choice other than the
 * default is in force.
 */
public class TextTouchableLayout extends TextImageNormalForm {

	public TextTouchableLayout(Context context) {
		this(context, null);
	}

	public TextTouchableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setArrowVisible(true);
		setClickable(true);
	}

	public void setPreTitleSelected(boolean selected) {
		View mark = findViewById(R.id.form_name_icon);
		mark.setSelected(selected);
		mark.setVisibility(selected ? VISIBLE : GONE);
	}
}
