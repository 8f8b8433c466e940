package com.garsadex.pocket.workattendance.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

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
	public BaseAdapter adapter;

	/** 视图建好之前交来的数据 */
	protected final List<AttendanceItem> pendingItems = new ArrayList<AttendanceItem>();

	protected abstract BaseAdapter createAdapter();

	protected abstract void applyItems(List<AttendanceItem> items);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_workattendance_setting, container, false);
		pullListView = (PullListView) root.findViewById(R.id.wa_setting_list);
		listView = pullListView.getRefreshableView();
		adapter = createAdapter();
		listView.setAdapter(adapter);
		if (!pendingItems.isEmpty()) {
			applyItems(new ArrayList<AttendanceItem>(pendingItems));
			pendingItems.clear();
		}
		return root;
	}

	/**
	 * 列表还没建好时先存下，建好后显示
	 */
	public void setItems(List<AttendanceItem> items) {
		if (adapter == null) {
			pendingItems.clear();
			pendingItems.addAll(items);
		} else {
			applyItems(items);
		}
	}
}
