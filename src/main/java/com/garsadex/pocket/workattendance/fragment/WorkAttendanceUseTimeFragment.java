/*
 * Group list shown while setting attendance times, with its own static cache that works like the
 * manager fragment's. A tap opens TwiceAttendActivity with the settings activity's location. When
 * the group has a stored rule, it also passes the server id, working days, special days, excluded
 * dates and WIFIs from that rule.
 */
package com.garsadex.pocket.workattendance.fragment;

import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.garsadex.pocket.protobuf.PB_WaItemSetReq;
import com.garsadex.pocket.utils.LongArrayUtils;
import com.garsadex.pocket.workattendance.activity.TwiceAttendActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceSettingActivity;
import com.garsadex.pocket.workattendance.model.AttendanceItem;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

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
		// Shows the last list until new items arrive.
		fragment.pendingItems.addAll(cache);
		return fragment;
	}

	public static void clearCache() {
		cache.clear();
	}

	/**
	 * 选好地点与部门后，为考勤组定打卡方式与时间：从它存下的打卡时间、特殊日期与考勤 WIFI 起，保存时修改它
	 */
	@Override
	protected void onGroupClick(AttendanceItem item) {
		// Taps do nothing unless hosted by the settings activity.
		if (getActivity() instanceof WorkAttendanceSettingActivity) {
			WorkAttendanceSettingActivity setting = (WorkAttendanceSettingActivity) getActivity();
			Intent intent = new Intent(setting, TwiceAttendActivity.class);
			intent.putExtra("location", setting.location);
			PB_WaItemSetReq rule = AttendanceRecordUtils.ruleOf(item);
			// Without a stored rule, only the location is passed.
			if (rule != null) {
				intent.putExtra("server_id", item.serverId);
				// The rule's weeks are converted to days and filtered through pickValidData.
				intent.putExtra("work_time_item", setting.pickValidData(TwiceAttendActivity.toDays(rule.weeks)));
				intent.putParcelableArrayListExtra("define_pos", TwiceAttendActivity.toDays(rule.special_days));
				intent.putExtra("exclude_date", LongArrayUtils.toArray(rule.exclude_dates));
				intent.putParcelableArrayListExtra("wifi_name", AttendanceRecordUtils.toWifis(rule.wifis));
			}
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
