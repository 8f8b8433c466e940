package com.garsadex.pocket.workattendance.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workattendance.model.AttendanceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤组列表：管理（可编辑）或查看
 */
public class WorkAttendanceManagerFragment extends BaseSettingFragment {

	private static final String ARG_LOOK = "look_only";

	/** 上次显示的列表，切回来时先显示 */
	private static final List<AttendanceItem> cache = new ArrayList<AttendanceItem>();

	public static WorkAttendanceManagerFragment newInstance(boolean lookOnly) {
		WorkAttendanceManagerFragment fragment = new WorkAttendanceManagerFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_LOOK, lookOnly);
		fragment.setArguments(args);
		fragment.pendingItems.addAll(cache);
		return fragment;
	}

	public static void clearCache() {
		cache.clear();
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new ManagerAdapter(getActivity());
	}

	@Override
	protected void applyItems(List<AttendanceItem> items) {
		((ManagerAdapter) adapter).setItems(items);
	}

	public class ManagerAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final List<AttendanceItem> items = new ArrayList<AttendanceItem>();

		ManagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setItems(List<AttendanceItem> list) {
			items.clear();
			addItems(list);
		}

		public void addItems(List<AttendanceItem> list) {
			if (list != null) {
				items.addAll(list);
			}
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
			return items.get(position).serverId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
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
