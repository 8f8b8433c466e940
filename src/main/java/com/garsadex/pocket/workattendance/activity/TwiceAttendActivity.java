/*
 * Keeps a working copy of an attendance group's schedule in fields, and edits each part on its own
 * screen. The time editor returns times, the calendar screen returns special days and excluded
 * dates, and the WIFI screen returns networks, each through onActivityResult. weekly() applies the
 * same daily times to all seven weekdays. save() converts everything into a PB_WaItemSetReq built
 * from the location extra, the chosen groups held by MoaApplication and these fields. On success
 * the chosen groups are cleared and the settings screen is reopened in manager mode.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.protobuf.PB_WaDayTimes;
import com.garsadex.pocket.protobuf.PB_WaItemSetReq;
import com.garsadex.pocket.protobuf.PB_WaPosition;
import com.garsadex.pocket.protobuf.PB_WaWifi;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.LongArrayUtils;
import com.garsadex.pocket.utils.WifiTextUtils;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.RepeatTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤组的打卡方式：一天一次（上班、下班）或一天两次（上午、下午），设置打卡时间；另可设特殊日期与考勤 WIFI。
 * 保存时连同选好的地点（location，"经度,纬度,地址"）与部门（选人页留在 MoaApplication.getChosenGroups() 中）
 * 存为一个考勤组，再回到考勤组列表。修改已存的考勤组（server_id）时从它存下的打卡时间、特殊日期与考勤 WIFI 起
 */
public class TwiceAttendActivity extends BaseFragmentActivity implements View.OnClickListener {

	/** 默认的打卡时间：一天一次为前两个，一天两次为全部 */
	static final String[] DEFAULT_TIMES = {"09:00", "12:00", "13:30", "18:00"};

	/**
	 * Request codes that tell onActivityResult which editor screen returned.
	 */
	static final int REQUEST_TIME = 1, REQUEST_DATES = 2, REQUEST_WIFI = 3;

	/**
	 * true means one on/off pair (2 time items) and false means two pairs (4 items); elsewhere the
	 * item count alone decides the mode.
	 */
	private boolean once = true;
	/** 已定的打卡时间，没定时为一天一次的默认时间 */
	private TwiceData times = defaultTimes(true);
	/**
	 * Special days with their own times, as returned by the calendar screen.
	 */
	private ArrayList<TwiceData> defines = new ArrayList<TwiceData>();
	/**
	 * Dates sent as exclude_dates, as longs; an empty array when none are set.
	 */
	private long[] excludeDates = new long[0];
	private ArrayList<WifiInfo> wifis = new ArrayList<WifiInfo>();
	/** 修改的考勤组，新建时为 0 */
	private long serverId;
	/** 考勤组存下的打卡时间，新建时为 null */
	private TwiceData saved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twice_attend);
		TitleBar.createTitleWithListener(this, R.string.set_attendance_time, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker, TextView.class,
				Integer.valueOf(R.string.wa_group_save));
		((TextView) findViewById(R.id.wa_twice_location)).setText(
				CustomerMapUtils.formatAddress(getIntent().getStringExtra("location"), ""));
		findViewById(R.id.wa_twice_once).setOnClickListener(this);
		findViewById(R.id.wa_twice_twice).setOnClickListener(this);
		findViewById(R.id.wa_twice_calendar).setOnClickListener(this);
		findViewById(R.id.wa_twice_wifi).setOnClickListener(this);
		// 0 marks a new group, and save() then sends a null server_id.
		serverId = getIntent().getLongExtra("server_id", 0);
		saved = getIntent().getParcelableExtra("work_time_item");
		// When editing, the screen resumes from the stored schedule. The mode is inferred from the
		// item count: 2 items means once a day, and any other count means twice.
		if (saved != null) {
			times = saved;
			once = saved.timeItems.size() == 2;
			// Special days, excluded dates and WIFI are read from the same intent that carried the
			// stored times.
			defines = getIntent().getParcelableArrayListExtra("define_pos");
			excludeDates = getIntent().getLongArrayExtra("exclude_date");
			wifis = getIntent().getParcelableArrayListExtra("wifi_name");
			// Shows the stored WIFI names on the WIFI row right away.
			showWifis();
		}
	}

	/**
	 * 存下的一天天的打卡时间（不打卡的时间点为空串）
	 */
	public static ArrayList<TwiceData> toDays(List<PB_WaDayTimes> list) {
		// A null list yields an empty result.
		ArrayList<TwiceData> days = new ArrayList<TwiceData>();
		for (int i = 0; list != null && i < list.size(); i++) {
			PB_WaDayTimes p = list.get(i);
			TwiceData day = new TwiceData();
			day.date = p.date == null ? 0 : p.date;
			day.weekday = p.weekday == null ? 0 : p.weekday;
			day.timeItems = new ArrayList<RepeatTimeItem>();
			// Each time string becomes one item: an empty string gives state 0 (not signed) and
			// anything else gives state 1, e.g. ["09:00","","13:30","18:00"] gives states 1,0,1,1.
			// date and weekday default to 0 when absent.
			for (String time : p.times) {
				day.timeItems.add(new RepeatTimeItem(time, time.isEmpty() ? 0 : 1));
			}
			days.add(day);
		}
		return days;
	}

	/**
	 * 一天一次：上班、下班两个时间；一天两次：上午上班、上午下班、下午上班、下午下班
	 */
	static TwiceData defaultTimes(boolean once) {
		TwiceData data = new TwiceData();
		// weekly() builds its own day objects when saving, so this weekday is not the one that is
		// sent.
		data.weekday = 1;
		data.timeItems = new ArrayList<RepeatTimeItem>();
		if (once) {
			// Once a day takes the first and last defaults, 09:00 and 18:00; twice a day uses all
			// four in order.
			data.timeItems.add(new RepeatTimeItem(DEFAULT_TIMES[0], 1));
			data.timeItems.add(new RepeatTimeItem(DEFAULT_TIMES[3], 1));
		} else {
			for (String time : DEFAULT_TIMES) {
				data.timeItems.add(new RepeatTimeItem(time, 1));
			}
		}
		return data;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wa_twice_once || id == R.id.wa_twice_twice) {
			// Both mode buttons open the time editor, and the button tapped sets the mode.
			once = id == R.id.wa_twice_once;
			// 打卡方式不变时接着已定的时间改；与存下的时间比对哪些改过
			if (times.timeItems.size() != (once ? 2 : 4)) {
				times = defaultTimes(once);
			}
			// The stored schedule is the baseline for marking changes only when it has as many
			// items as the times being edited; e.g. a stored once-a-day group (2 items) edited in
			// twice mode is compared against the four defaults.
			TwiceData base = saved != null && saved.timeItems.size() == times.timeItems.size() ? saved : defaultTimes(once);
			Intent intent = new Intent(this, WorkAttendanceCustomTimeActivity.class);
			intent.putExtra("work_time_item", times);
			intent.putParcelableArrayListExtra("base_pos", new ArrayList<RepeatTimeItem>(base.timeItems));
			intent.putExtra("is_one", once);
			intent.putExtra("location", getIntent().getStringExtra("location"));
			startActivityForResult(intent, REQUEST_TIME);
		} else if (id == R.id.wa_twice_calendar) {
			Intent intent = new Intent(this, WorkAttendanceDefineTime.class);
			intent.putExtra("is_one", once);
			// The calendar screen gets the current times as baseline, the full week from weekly(),
			// and the existing special days and excluded dates to edit.
			intent.putParcelableArrayListExtra("base_pos", new ArrayList<RepeatTimeItem>(times.timeItems));
			intent.putParcelableArrayListExtra("select_pos", weekly());
			intent.putParcelableArrayListExtra("define_pos", defines);
			intent.putExtra("exclude_date", excludeDates);
			startActivityForResult(intent, REQUEST_DATES);
		} else if (id == R.id.wa_twice_wifi) {
			Intent intent = new Intent(this, WifiScanActivity.class);
			intent.putParcelableArrayListExtra("wifi_name", wifis);
			// The WIFI screen gets the list to edit, plus a separate copy of it as it stood before
			// editing.
			intent.putParcelableArrayListExtra("old_wifi_name", new ArrayList<WifiInfo>(wifis));
			startActivityForResult(intent, REQUEST_WIFI);
		} else if (id == R.id.view_title_right) {
			save();
		} else {
			finish();
		}
	}

	/**
	 * 每周七天都按定好的时间打卡（星期一为 0）
	 */
	private ArrayList<TwiceData> weekly() {
		// All seven entries share the same timeItems list rather than copies, so they match times
		// as it is when weekly() is called.
		ArrayList<TwiceData> weekly = new ArrayList<TwiceData>();
		for (int weekday = 0; weekday < 7; weekday++) {
			TwiceData day = new TwiceData();
			day.weekday = weekday;
			day.timeItems = times.timeItems;
			weekly.add(day);
		}
		return weekly;
	}

	/**
	 * 一天的打卡时间，按先后；不打卡的时间点为空串
	 */
	private static PB_WaDayTimes dayTimes(TwiceData day) {
		List<String> list = new ArrayList<String>();
		for (RepeatTimeItem item : day.timeItems) {
			// Only items in state 1 keep their time; any other state becomes an empty string, the
			// inverse of toDays.
			list.add(item.attendState == 1 ? item.time : "");
		}
		return new PB_WaDayTimes.Builder().date(day.date).weekday(day.weekday).times(list).build();
	}

	private void save() {
		// The location extra is split into at most three parts so commas inside the address stay
		// in it; e.g. "116.3,39.9,x,y" gives longitude 116.3, latitude 39.9 and address "x,y". A
		// missing third part becomes an empty address, and Double.valueOf throws
		// NumberFormatException on a non-numeric coordinate.
		String[] place = getIntent().getStringExtra("location").split(",", 3);
		PB_WaPosition position = new PB_WaPosition.Builder().longitude(Double.valueOf(place[0]))
				.latitude(Double.valueOf(place[1])).address(place.length == 3 ? place[2] : "").build();
		List<Long> groupIds = new ArrayList<Long>();
		// Department ids come from the shared chosen-group list, not from this screen's intent.
		for (Group group : MoaApplication.getInstance().getChosenGroups()) {
			groupIds.add(group.getServerId());
		}
		List<PB_WaDayTimes> weeks = new ArrayList<PB_WaDayTimes>();
		for (TwiceData day : weekly()) {
			weeks.add(dayTimes(day));
		}
		List<PB_WaDayTimes> specialDays = new ArrayList<PB_WaDayTimes>();
		for (TwiceData day : defines) {
			specialDays.add(dayTimes(day));
		}
		List<PB_WaWifi> wifiList = new ArrayList<PB_WaWifi>();
		for (WifiInfo wifi : wifis) {
			wifiList.add(new PB_WaWifi.Builder().ssid(wifi.ssid).bssid(wifi.bssid).build());
		}
		// server_id is left null when serverId is 0, that is, for a new group.
		PB_WaItemSetReq req = new PB_WaItemSetReq.Builder().position(position).group_ids(groupIds).weeks(weeks)
				.special_days(specialDays).exclude_dates(LongArrayUtils.toList(excludeDates)).wifis(wifiList)
				.server_id(serverId == 0 ? null : serverId).build();
		AttendanceRecordUtils.saveItem(req, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				// Results are handled on the UI thread because they show toasts, start an activity
				// and finish this one.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.isError) {
							// WORKATTENDANCE_DEPT_SELECTED gets its own string; ErrorHandler turns
							// every other code into text.
							showCenterToast(result.errorCode == ErrorCodes.WORKATTENDANCE_DEPT_SELECTED
									? getString(R.string.err_workattendance_dept_selected)
									: new ErrorHandler().getErrorMessage(TwiceAttendActivity.this, result.errorCode));
							return;
						}
						// 考勤组列表从服务器重新读取，显示存下的考勤组
						MoaApplication.getInstance().getChosenGroups().clear();
						Intent intent = new Intent(TwiceAttendActivity.this, WorkAttendanceSettingActivity.class);
						intent.putExtra("action_mode", WorkAttendanceSettingActivity.ActionMode.MANAGER_MODE);
						// CLEAR_TOP returns to a settings screen already in the back stack,
						// finishing the screens above it, instead of stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results keep the current values.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// A time result without the work_time_item extra is ignored, leaving times as it was.
		if (requestCode == REQUEST_TIME && data.getParcelableExtra("work_time_item") != null) {
			times = data.getParcelableExtra("work_time_item");
		} else if (requestCode == REQUEST_DATES) {
			ArrayList<TwiceData> list = data.getParcelableArrayListExtra("define_pos");
			// Missing extras reset the special days to an empty list and the excluded dates to an
			// empty array, so save() sees no null from this path.
			defines = list == null ? new ArrayList<TwiceData>() : list;
			long[] dates = data.getLongArrayExtra("exclude_date");
			excludeDates = dates == null ? new long[0] : dates;
		} else if (requestCode == REQUEST_WIFI) {
			ArrayList<WifiInfo> list = data.getParcelableArrayListExtra("wifi_name");
			// A missing list clears the WIFI set, and the row label is refreshed either way.
			wifis = list == null ? new ArrayList<WifiInfo>() : list;
			showWifis();
		}
	}

	/**
	 * Shows a prompt when no WIFI is set, otherwise the joined names.
	 */
	private void showWifis() {
		((TextView) findViewById(R.id.wa_twice_wifi)).setText(wifis.isEmpty() ? getString(R.string.choose_wifi)
				: getString(R.string.wifi_list, WifiTextUtils.joinWifiNames(wifis)));
	}
}
