/*
 * Builds a titleless dialog listing one inflated row per string under an optional title. The
 * constructors turn string ids or lists into a String array and all end in the last one, which
 * adds the rows in array order. A tap closes the dialog, then passes the row's position and text
 * to the listener if one was given.
 */
package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.List;

/**
 * A titled list of choices. Tapping one closes the dialog and tells the listener its index and
 * text.
 */
public class MoaSelectDialog extends Dialog {

	public interface OnItemSelectListener {
		void onItemSelected(int index, String text);
	}

	public MoaSelectDialog(Context context, int titleId, int[] itemIds, OnItemSelectListener listener) {
		// texts resolves each id in order, so the reported index matches the position in itemIds.
		this(context, context.getString(titleId), texts(context, itemIds), listener);
	}

	public MoaSelectDialog(Context context, int titleId, String[] items, OnItemSelectListener listener) {
		this(context, context.getString(titleId), items, listener);
	}

	public MoaSelectDialog(Context context, int titleId, List<String> items, OnItemSelectListener listener) {
		this(context, context.getString(titleId), items.toArray(new String[items.size()]), listener);
	}

	public MoaSelectDialog(Context context, String title, List<String> items, OnItemSelectListener listener) {
		this(context, title, items.toArray(new String[items.size()]), listener);
	}

	public MoaSelectDialog(Context context, String title, String[] items, final OnItemSelectListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.dialog_moa_select, null);
		TextView titleView = (TextView) root.findViewById(R.id.moa_select_title);
		titleView.setText(title);
		// A null or empty title hides the title view.
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		LinearLayout list = (LinearLayout) root.findViewById(R.id.moa_select_items);
		for (int i = 0; i < items.length; i++) {
			TextView item = (TextView) inflater.inflate(R.layout.item_moa_select, list, false);
			item.setText(items[i]);
			// Copied into finals so each click listener keeps its own row's values; for example
			// the third row reports index 2 with its own text.
			final int index = i;
			final String text = items[i];
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissed before the listener runs; with a null listener a tap only closes
					// the dialog.
					dismiss();
					if (listener != null) {
						listener.onItemSelected(index, text);
					}
				}
			});
			list.addView(item);
		}
		setContentView(root);
	}

	private static String[] texts(Context context, int[] ids) {
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// One getString per id, in the same order as ids.
			texts[i] = context.getString(ids[i]);
		}
		return texts;
	}
}
