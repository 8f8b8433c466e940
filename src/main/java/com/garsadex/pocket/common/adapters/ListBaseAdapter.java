package com.garsadex.pocket.common.adapters;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over one list of rows, kept in items (a null list becomes an empty one).
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {

	protected List<T> items;

	public ListBaseAdapter(List<T> items) {
		this.items = items == null ? new ArrayList<T>() : items;
	}

	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
