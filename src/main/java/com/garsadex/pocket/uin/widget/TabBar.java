/*
 * Each added tab is an equal-weight TextView 44 dp tall, whose position is fixed at the child
 * count when it is added. A tap and setSelectedTab both go through select, which records the
 * position, restyles every tab and tells the listener. The byUser flag tells the two sources
 * apart. No tab is selected until one of them is called.
 */
package com.garsadex.pocket.uin.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of equal text tabs; the selected one is highlighted and underlined. The listener hears
 * every selection, with selectedByUser false for selections made in code (setSelectedTab).
 */
public class TabBar extends LinearLayout {

	public interface OnTabSelectChangedListener {
		void onTabSelected(int position, boolean selectedByUser);
	}

	private static final int COLOR_NORMAL = 0xFF666666;
	private static final int COLOR_SELECTED = 0xFF1E88E5;

	private OnTabSelectChangedListener listener;
	/**
	 * -1 means no tab is selected yet, and getSelectedTab returns it unchanged.
	 */
	private int selected = -1;

	public TabBar(Context context) {
		this(context, null);
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.WHITE);
	}

	public void setOnTabSelectChangedListener(OnTabSelectChangedListener listener) {
		this.listener = listener;
	}

	public void addTab(String title) {
		// The position is captured when the tab is added, and the tab's click listener always
		// selects it.
		final int position = getChildCount();
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tab.setTextColor(COLOR_NORMAL);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				select(position, true);
			}
		});
		// A width of 0 with weight 1 shares the bar's width evenly among the tabs.
		addView(tab, new LayoutParams(0, height, 1));
	}

	public void setSelectedTab(int position) {
		select(position, false);
	}

	public int getSelectedTab() {
		return selected;
	}

	private void select(int position, boolean byUser) {
		// Out-of-range positions change nothing, and the listener is not called.
		if (position < 0 || position >= getChildCount()) {
			return;
		}
		selected = position;
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
			// Sets the underline flag on the selected tab and clears it on the others, keeping
			// their other paint flags. Selecting the tab that is already selected still notifies
			// the listener.
			tab.setPaintFlags(i == position ? tab.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG
					: tab.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		}
		if (listener != null) {
			listener.onTabSelected(position, byUser);
		}
	}
}
