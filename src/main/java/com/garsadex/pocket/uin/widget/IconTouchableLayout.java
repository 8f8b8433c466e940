package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garsadex.natgas.R;

/**
 * A tappable form row whose title has an icon before it (android:src); the icon and the title
 * show a selected state once something is chosen in the row.
 */
public class IconTouchableLayout extends TextTouchableLayout {

	public IconTouchableLayout(Context context) {
		this(context, null);
	}

	public IconTouchableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNameIconFromAttrs(context, attrs);
	}

	public void setTitleSelected(boolean selected) {
		View icon = findViewById(R.id.form_name_icon);
		icon.setSelected(selected);
		findViewById(R.id.form_name).setSelected(selected);
	}
}
