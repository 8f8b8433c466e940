/*
 * Lists the given types in a full-width popup and highlights the one in selected. Taps and
 * setSelected both change selected and redraw the rows, and taps then call the subclass. Rows take
 * their text from the subclass's getItemText and read the shared types list directly.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A drop-down list of types (e.g. search categories). The subclass names each type and hears
 * the one tapped; the selected type is highlighted. refresh shows changes of the type list.
 */
public abstract class TypePopupWindow<T> extends PopupWindow {

	private final Context context;
	private final List<T> types;
	private final TypeAdapter adapter = new TypeAdapter();
	private T selected;

	public TypePopupWindow(Context context, List<T> types) {
		super(context);
		this.context = context;
		// The list is kept by reference, so the caller may change it and then call refresh to
		// redraw.
		this.types = types;
		ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				T item = TypePopupWindow.this.types.get(position);
				// selected is set and the rows redrawn before the subclass is told, so
				// onItemSelected runs with the new highlight; the popup stays open.
				selected = item;
				adapter.notifyDataSetChanged();
				onItemSelected(position, item);
			}
		});
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable together with a background drawable let a touch outside
		// close the popup; the drawable is a translucent dark fill.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x66000000));
	}

	public abstract String getItemText(T item);

	public abstract void onItemSelected(int position, T item);

	public void setSelected(T item) {
		selected = item;
		adapter.notifyDataSetChanged();
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	private class TypeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list shows no rows.
			return types == null ? 0 : types.size();
		}

		@Override
		public Object getItem(int position) {
			return types.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only new rows get 14dp padding and 15sp text.
			TextView row = (TextView) convertView;
			if (row == null) {
				row = new TextView(context);
				int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
				row.setPadding(pad, pad, pad, pad);
				row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
			T item = types.get(position);
			row.setText(getItemText(item));
			// equals decides the highlight, so an equal but distinct object counts as selected; a
			// null item is never highlighted.
			row.setTextColor(item != null && item.equals(selected) ? 0xFFFF6000 : 0xFF333333);
			return row;
		}
	}
}
