/*
 * Shows a white list of strings in a DropDownPopup; a tap reports the row position to the listener
 * and then closes the popup.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The popup of SingleSelectDropDownView: a list of choices; tapping one tells the listener its
 * position and closes the popup.
 */
public class SingleSelectDropDown extends DropDownPopup {

	public interface OnItemSelectedListener {
		void onItemSelected(int position);
	}

	private final ArrayAdapter<String> adapter;
	private OnItemSelectedListener listener;

	public SingleSelectDropDown(Context context) {
		super(context);
		ListView listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		// The adapter owns its backing list, so entries change only through the adapter: reset
		// empties it and reload only redraws.
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no listener set, a tap still closes the popup.
				if (listener != null) {
					listener.onItemSelected(position);
				}
				dismiss();
			}
		});
		setContentView(listView);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void reset() {
		adapter.clear();
	}

	@Override
	public void reload() {
		adapter.notifyDataSetChanged();
	}
}
