package com.garsadex.pocket.workattendance.fragment;

import android.content.Context;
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
 * 设置考勤时间时选中的考勤组
 */
public class WorkAttendanceUseTimeFragment extends BaseSettingFragment {

	/** 上次显示的列表，切回来时先显示 */
	private static final List<AttendanceItem> cache = new ArrayList<AttendanceItem>();

	public static WorkAttendanceUseTimeFragment newInstance() {
		WorkAttendanceUseTimeFragment fragment = new WorkAttendanceUseTimeFragment();
		fragment.pendingItems.addAll(cache);
		return fragment;
	}

	public static void clearCache() {
		cache.clear();
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new UseTimeAdapter(getActivity());
	}

	@Override
	protected void applyItems(List<AttendanceItem> items) {
		((UseTimeAdapter) adapter).setItems(items);
	}

	public class UseTimeAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final List<AttendanceItem> items = new ArrayList<AttendanceItem>();

		UseTimeAdapter(Context context) {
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
