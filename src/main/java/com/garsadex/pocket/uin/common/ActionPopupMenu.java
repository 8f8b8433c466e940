/*
 * Builds a vertical list of text rows inside a PopupWindow. The constructors all lead to the
 * four-argument one, where each row is given its text and click handler and the row at
 * checkedIndex is marked selected. Clicks only go to the listener, so the owner decides when to
 * dismiss.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.List;

/**
 * A drop-down menu of texts under an anchor (usually a title bar item). Tapping an item tells the
 * listener its index and text; the owner closes the menu. One item may be shown as checked.
 */
public class ActionPopupMenu extends PopupWindow {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, String text);
	}

	private OnMenuItemClickListener listener;

	public ActionPopupMenu(Context context, int arrayId) {
		// Reads the items from a string array resource.
		this(context, context.getResources().getStringArray(arrayId));
	}

	public ActionPopupMenu(Context context, List<String> items) {
		this(context, items.toArray(new String[items.size()]));
	}

	public ActionPopupMenu(Context context, String[] items) {
		// -1 matches no index, so no row is checked; the width comes from a dimension resource.
		this(context, items, -1, context.getResources().getDimensionPixelSize(R.dimen.action_popup_menu_width));
	}

	public ActionPopupMenu(Context context, String[] items, int checkedIndex, int width) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundResource(R.drawable.shape_action_popup_bg);
		for (int i = 0; i < items.length; i++) {
			TextView item = (TextView) inflater.inflate(R.layout.item_action_popup_menu, list, false);
			item.setText(items[i]);
			// Selected state marks the checked row; an out-of-range checkedIndex checks nothing.
			item.setSelected(i == checkedIndex);
			final int index = i;
			final String text = items[i];
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu stays open after a tap; the listener must dismiss it if wanted.
					if (listener != null) {
						listener.onMenuItemClick(index, text);
					}
				}
			});
			list.addView(item);
		}
		setContentView(list);
		setWidth(width);
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable with a transparent background, so a tap outside the menu
		// closes it.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}
}
