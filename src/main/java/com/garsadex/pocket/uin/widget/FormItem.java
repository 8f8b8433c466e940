package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * A choice row: a name, an optional value, a "new" mark, and a check mark when it is the chosen
 * one.
 */
public class FormItem extends LinearLayout {

	private final TextView nameView;
	private final TextView valueView;
	private final TextView newFlagView;
	private final ImageView selectView;

	public FormItem(Context context) {
		this(context, null);
	}

	public FormItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.widget_form_item, this, true);
		nameView = (TextView) findViewById(R.id.form_item_name);
		valueView = (TextView) findViewById(R.id.form_item_value);
		newFlagView = (TextView) findViewById(R.id.form_item_new_flag);
		selectView = (ImageView) findViewById(R.id.form_item_select);
	}

	public void setName(CharSequence name) {
		nameView.setText(name);
	}

	public void setName(int resId) {
		nameView.setText(resId);
	}

	public void setValue(CharSequence value) {
		valueView.setText(value);
	}

	public void setValue(int resId) {
		valueView.setText(resId);
	}

	public void setSelectVis(boolean visible) {
		selectView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void showNewFlag(boolean show) {
		newFlagView.setVisibility(show ? VISIBLE : GONE);
	}
}
