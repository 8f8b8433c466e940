/*
 * Base for the attendance-group list fragments. The subclass supplies the adapter through
 * createAdapter; onCreateView builds the pull list and routes taps on group rows to onGroupClick.
 * Items that arrive before the view exists wait in pendingItems and are applied once the adapter
 * is created. GroupAdapter keeps its own item list and, after every change, copies it into a cache
 * list owned by its creator.
 */
package com.garsadex.pocket.workattendance.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.workattendance.model.AttendanceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤设置中的考勤组列表
 */
public abstract class BaseSettingFragment extends Fragment {

	public PullListView pullListView;
	public ListView listView;
	/**
	 * Null until onCreateView; setItems uses this to decide whether to buffer.
	 */
	public BaseAdapter adapter;

	/** 视图建好之前交来的数据 */
	protected final List<AttendanceItem> pendingItems = new ArrayList<AttendanceItem>();

	protected abstract BaseAdapter createAdapter();

	/**
	 * The cast requires createAdapter to return a GroupAdapter, unless a subclass overrides this
	 * method.
	 */
	protected void applyItems(List<AttendanceItem> items) {
		((GroupAdapter) adapter).setItems(items);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_workattendance_setting, container, false);
		pullListView = (PullListView) root.findViewById(R.id.wa_setting_list);
		listView = pullListView.getRefreshableView();
		adapter = createAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position can count header rows of the pull list; getItemAtPosition resolves
				// it, and non-group rows are ignored.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof AttendanceItem) {
					onGroupClick((AttendanceItem) item);
				}
			}
		});
		// A copy is applied, so clearing pendingItems afterwards cannot touch what was applied.
		if (!pendingItems.isEmpty()) {
			applyItems(new ArrayList<AttendanceItem>(pendingItems));
			pendingItems.clear();
		}
		return root;
	}

	/**
	 * 点了一个考勤组
	 */
	protected void onGroupClick(AttendanceItem item) {
	}

	/**
	 * 列表还没建好时先存下，建好后显示
	 */
	public void setItems(List<AttendanceItem> items) {
		// Before the view exists the latest call replaces the pending items rather than adding to
		// them.
		if (adapter == null) {
			pendingItems.clear();
			pendingItems.addAll(items);
		} else {
			applyItems(items);
		}
	}

	public static class GroupAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		/** 所在页面的缓存：每次改动后存下当前列表 */
		private final List<AttendanceItem> cache;
		private final List<AttendanceItem> items = new ArrayList<AttendanceItem>();

		/**
		 * cache belongs to the caller and is overwritten on every change.
		 */
		GroupAdapter(Context context, List<AttendanceItem> cache) {
			inflater = LayoutInflater.from(context);
			this.cache = cache;
		}

		public void setItems(List<AttendanceItem> list) {
			// Goes through addItems, so the cache and notify step also run on replace.
			items.clear();
			addItems(list);
		}

		public void addItems(List<AttendanceItem> list) {
			// A null list leaves items unchanged but still rewrites the cache and refreshes the
			// list.
			if (list != null) {
				items.addAll(list);
			}
			// After this, cache holds exactly the adapter's items.
			cache.clear();
			cache.addAll(items);
			notifyDataSetChanged();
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
			// The group's server id serves as the row id.
			return items.get(position).serverId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only inflates when no recycled row is given; the texts are set every time.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_workattendance_group, parent, false);
			}
			AttendanceItem item = items.get(position);
			((TextView) convertView.findViewById(R.id.wa_group_item_name)).setText(item.name);
			((TextView) convertView.findViewById(R.id.wa_group_item_count)).setText(
					convertView.getContext().getString(R.string.wa_member_count, item.memberCount));
			return convertView;
		}
	}
}
