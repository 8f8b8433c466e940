/*
 * Rebuilds a vertical list of property rows on each bindProps call, one text row per property, and
 * hides itself when no row is shown. Each row takes the long-click listener held at bind time, so
 * setLongListener must come before bindProps to reach those rows.
 */
package com.garsadex.pocket.customer.wedget;

import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.pocket.customer.pojo.CustomerProperty;

/**
 * 客户详情里的自定义属性列表: 每个属性一行, 长按交给 setLongListener 给出的监听
 */
public class CustomerPropView extends LinearLayout {

	private View.OnLongClickListener longListener;

	public CustomerPropView(Context context) {
		this(context, null);
	}

	public CustomerPropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setLongListener(View.OnLongClickListener listener) {
		this.longListener = listener;
	}

	/**
	 * @param onlyEnabled 为 true 时只显示已启用(status 1)的属性
	 */
	public void bindProps(List<CustomerProperty> props, boolean onlyEnabled) {
		// Clearing first makes a repeated bind replace the rows instead of adding to them.
		removeAllViews();
		int shown = 0;
		if (props != null) {
			for (CustomerProperty prop : props) {
				if (onlyEnabled && prop.status != 1) {
					continue;
				}
				LinearLayout row = new LinearLayout(getContext());
				TextView text = new TextView(getContext());
				// Each text gets a freshly generated id, which is what the row's tag then holds.
				text.setId(View.generateViewId());
				text.setText(prop.name);
				row.addView(text);
				// 长按时按 tag 找到要复制的文字
				row.setTag(text.getId());
				row.setOnLongClickListener(longListener);
				addView(row);
				shown++;
			}
		}
		// A null or empty list, or one with no status-1 property when onlyEnabled is true, hides
		// the whole view; for example, statuses 1 and 0 with onlyEnabled true show one row.
		setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
	}
}
