/*
 * Vertical list of name and value rows. Each addItem call inflates a new row and appends it at the
 * end, so rows are never replaced here.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 订单详情的条目：一行一项，左为名称，右为值，按加入的顺序排列。
 */
public class OrderDetailsView extends LinearLayout {

	public OrderDetailsView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public OrderDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addItem(String name, String value) {
		// Inflating with attachToRoot false gives the row this layout's params while adding it
		// only once, through addView.
		View row = LayoutInflater.from(getContext()).inflate(R.layout.store_item_order_detail, this, false);
		((TextView) row.findViewById(R.id.store_order_item_name)).setText(name);
		((TextView) row.findViewById(R.id.store_order_item_value)).setText(value);
		addView(row);
	}
}
