package com.garsadex.pocket.workattendance.fragment;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.garsadex.pocket.workattendance.activity.TwiceAttendActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceSettingActivity;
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

	/**
	 * 选好地点与部门后，为考勤组定打卡方式与时间
	 */
	@Override
	protected void onGroupClick(AttendanceItem item) {
		if (getActivity() instanceof WorkAttendanceSettingActivity) {
			Intent intent = new Intent(getActivity(), TwiceAttendActivity.class);
			intent.putExtra("location", ((WorkAttendanceSettingActivity) getActivity()).location);
			startActivity(intent);
		}
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new UseTimeAdapter(getActivity());
	}

	public class UseTimeAdapter extends GroupAdapter {

		UseTimeAdapter(Context context) {
			super(context, cache);
		}
	}
}
