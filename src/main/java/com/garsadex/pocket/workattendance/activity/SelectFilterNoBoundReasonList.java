/*
 * Lets the user pick one entry from a filter list passed in as "select_list_data", with the row at
 * "select_index" shown checked. Tapping a row returns its position under "select_index" with
 * RESULT_OK and closes the screen, while the title's cancel button closes it without setting a
 * result. A missing list shows a data-error toast and closes at once. Enter and exit animations
 * wrap the screen's life through onCreate and the overridden finish.
 */
package com.garsadex.pocket.workattendance.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workattendance.pojo.SelectFilterEntity;

import java.util.ArrayList;

public class SelectFilterNoBoundReasonList extends BaseFragmentActivity implements
		OnClickListener, OnItemClickListener {

	// ui
	private ListView listView;
	private FilterAdapter adapter;

	// data
	private int selectedIndex = 0;

	/**
	 * Read from the intent after the adapter is built; the adapter reads this field on every call,
	 * so the order is harmless.
	 */
	private ArrayList<SelectFilterEntity> filterItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_filter_nobound);

		AndroidUtils.applyEnterAnimation(this);
		initViews();
	}

	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.filter, this, TextView.class,
				R.string.cancel, TitleBar.separatorMarker);
		// Defaults to -1 when the caller passes no index, which leaves every row unchecked.
		selectedIndex = getIntent().getIntExtra("select_index", -1);
		// The layout's list is a CusListView, but only ListView methods are used on it.
		listView = (CusListView) findViewById(android.R.id.list);
		adapter = new FilterAdapter(this);
		filterItems = getIntent().getParcelableArrayListExtra("select_list_data");
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// A null list leaves the adapter with zero rows, and the screen closes after the toast.
		if (filterItems == null) {
			showToastRes(R.string.data_error);
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.notifyDataSetChanged();
		selectedIndex = position;
		// The chosen position goes back to the caller, which must map it to its own list.
		Intent intent = new Intent();
		intent.putExtra("select_index", selectedIndex);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private class FilterAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public FilterAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return filterItems == null ? 0 : filterItems.size();
		}

		@Override
		public Object getItem(int position) {
			return filterItems == null ? null : filterItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns -1 only when there is no list; otherwise the id is the position.
			return filterItems == null ? -1 : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FilterItemHolder holder = null;
			if (convertView == null) {
				holder = new FilterItemHolder();
				convertView = inflater.inflate(R.layout.item_workattendance_showtime, null);
				holder.item = (TextImageNormalForm) convertView;
				convertView.setTag(holder);
			} else {
				holder = (FilterItemHolder) convertView.getTag();
			}

			String name = filterItems.get(position).name;
			int count = filterItems.get(position).count;
			// Builds the label, e.g. name "A" and count 3 give "A(3" plus the person string plus
			// ")".
			String mPersonName = getString(R.string.person) + ")";
			holder.item.setName(name + "(" + count + mPersonName);

			// Both branches set the state, so a recycled row never keeps a stale check mark.
			if (selectedIndex == position) {
				holder.item.setChecked(true);
			} else {
				holder.item.setChecked(false);
			}

			return convertView;
		}
	}

	private class FilterItemHolder {
		TextImageNormalForm item;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so the exit animation applies to every close, including cancel,
		// a row pick and the missing-data case.
		AndroidUtils.applyExitAnimation(this);
	}
}
