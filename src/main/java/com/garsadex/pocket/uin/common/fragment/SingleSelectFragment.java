package com.garsadex.pocket.uin.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of options (shown by their toString) of which one is chosen. Subclasses add headers and
 * items in initViews; the choice may be set before the views exist and is read with
 * getSelectedIndex.
 */
public class SingleSelectFragment extends Fragment {

	protected ListView listView;
	private final List<Object> items = new ArrayList<Object>();
	private ArrayAdapter<Object> adapter;
	private int selectedIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		listView = new ListView(getContext());
		listView.setChoiceMode(getSelectMode());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - listView.getHeaderViewsCount();
				if (index >= 0 && index < items.size()) {
					selectedIndex = index;
				}
			}
		});
		initData();
		initViews(listView);
		return listView;
	}

	/**
	 * Prepares data before the views are built.
	 */
	protected void initData() {
	}

	/**
	 * Builds the list; subclasses call addHeaderView and setItems after super.
	 */
	protected void initViews(View contentView) {
		adapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_single_choice, items);
	}

	/**
	 * A ListView choice mode; single choice by default.
	 */
	protected int getSelectMode() {
		return ListView.CHOICE_MODE_SINGLE;
	}

	protected void addHeaderView(View view) {
		listView.addHeaderView(view, null, false);
	}

	protected void setItems(List<?> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		if (listView.getAdapter() == null) {
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		showSelection();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		if (listView != null) {
			showSelection();
		}
	}

	private void showSelection() {
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			listView.setItemChecked(selectedIndex + listView.getHeaderViewsCount(), true);
		}
	}
}
