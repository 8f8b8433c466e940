/*
 * Group list for managing or viewing attendance groups. A static cache is shared by all instances:
 * newInstance seeds pendingItems from it and the adapter overwrites it on every change, so a new
 * fragment first shows the last list; clearCache empties it. In manage mode a tap hands the
 * group's stored rule to the settings activity and opens the map step.
 */
package com.garsadex.pocket.workattendance.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.garsadex.pocket.workattendance.activity.WorkAttendanceSettingActivity;
import com.garsadex.pocket.workattendance.model.AttendanceItem;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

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
		// The cached list is shown when the view is built, unless setItems replaces it first.
		fragment.pendingItems.addAll(cache);
		return fragment;
	}

	public static void clearCache() {
		cache.clear();
	}

	/**
	 * 管理时重设考勤组：从它存下的地点与部门起，选地点，再选部门，再定打卡时间
	 */
	@Override
	protected void onGroupClick(AttendanceItem item) {
		// getArguments is set only by newInstance, so the fragment must be created through it. In
		// look-only mode, or under another activity, a tap does nothing.
		if (!getArguments().getBoolean(ARG_LOOK) && getActivity() instanceof WorkAttendanceSettingActivity) {
			((WorkAttendanceSettingActivity) getActivity()).editRule = AttendanceRecordUtils.ruleOf(item);
			((WorkAttendanceSettingActivity) getActivity()).openMap();
		}
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new ManagerAdapter(getActivity());
	}

	/**
	 * Passes the static cache, so every change is kept for the next instance.
	 */
	public class ManagerAdapter extends GroupAdapter {

		ManagerAdapter(Context context) {
			super(context, cache);
		}
	}
}
