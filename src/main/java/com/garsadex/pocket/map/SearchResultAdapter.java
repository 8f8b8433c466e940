/*
 * Adapter that shows SignSearchItem results as rows with a name and an address, reusing recycled
 * row views.
 */
package com.garsadex.pocket.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置搜索结果列表
 */
public class SearchResultAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * setItems stores a copy, so later changes to the caller's list don't reach the adapter. It
	 * doesn't call notifyDataSetChanged itself.
	 */
	private List<SignSearchItem> items = new ArrayList<SignSearchItem>();

	public SearchResultAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public List<SignSearchItem> getItems() {
		return items;
	}

	public void setItems(List<SignSearchItem> items) {
		this.items = new ArrayList<SignSearchItem>(items);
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
		// The row id is the position, so ids aren't stable when the items change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled view is offered; both text views are set every time,
			// so a reused row shows no leftover text.
			convertView = inflater.inflate(R.layout.item_map_search_result, parent, false);
		}
		SignSearchItem item = items.get(position);
		((TextView) convertView.findViewById(R.id.map_search_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.map_search_address)).setText(item.getAddress());
		return convertView;
	}
}
