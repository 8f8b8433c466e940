package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.WifiTextUtils;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.RepeatTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;

import java.util.ArrayList;

/**
 * 考勤组的打卡方式：一天一次（上班、下班）或一天两次（上午、下午），设置打卡时间；另可设特殊日期与考勤 WIFI
 */
public class TwiceAttendActivity extends BaseFragmentActivity implements View.OnClickListener {

	/** 默认的打卡时间：一天一次为前两个，一天两次为全部 */
	static final String[] DEFAULT_TIMES = {"09:00", "12:00", "13:30", "18:00"};

	static final int REQUEST_TIME = 1, REQUEST_DATES = 2, REQUEST_WIFI = 3;

	private boolean once = true;
	/** 已定的打卡时间，没定时为一天一次的默认时间 */
	private TwiceData times = defaultTimes(true);
	private ArrayList<TwiceData> defines = new ArrayList<TwiceData>();
	private long[] excludeDates = new long[0];
	private ArrayList<WifiInfo> wifis = new ArrayList<WifiInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twice_attend);
		TitleBar.createTitleWithListener(this, R.string.set_attendance_time, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		((TextView) findViewById(R.id.wa_twice_location)).setText(
				CustomerMapUtils.formatAddress(getIntent().getStringExtra("location"), ""));
		findViewById(R.id.wa_twice_once).setOnClickListener(this);
		findViewById(R.id.wa_twice_twice).setOnClickListener(this);
		findViewById(R.id.wa_twice_calendar).setOnClickListener(this);
		findViewById(R.id.wa_twice_wifi).setOnClickListener(this);
	}

	/**
	 * 一天一次：上班、下班两个时间；一天两次：上午上班、上午下班、下午上班、下午下班
	 */
	static TwiceData defaultTimes(boolean once) {
		TwiceData data = new TwiceData();
		data.weekday = 1;
		data.timeItems = new ArrayList<RepeatTimeItem>();
		if (once) {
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
			once = id == R.id.wa_twice_once;
			times = defaultTimes(once);
			Intent intent = new Intent(this, WorkAttendanceCustomTimeActivity.class);
			intent.putExtra("work_time_item", times);
			intent.putParcelableArrayListExtra("base_pos", new ArrayList<RepeatTimeItem>(times.timeItems));
			intent.putExtra("is_one", once);
			intent.putExtra("location", getIntent().getStringExtra("location"));
			startActivityForResult(intent, REQUEST_TIME);
		} else if (id == R.id.wa_twice_calendar) {
			ArrayList<TwiceData> weekly = new ArrayList<TwiceData>();
			weekly.add(times);
			Intent intent = new Intent(this, WorkAttendanceDefineTime.class);
			intent.putExtra("is_one", once);
			intent.putParcelableArrayListExtra("base_pos", new ArrayList<RepeatTimeItem>(times.timeItems));
			intent.putParcelableArrayListExtra("select_pos", weekly);
			intent.putParcelableArrayListExtra("define_pos", defines);
			intent.putExtra("exclude_date", excludeDates);
			startActivityForResult(intent, REQUEST_DATES);
		} else if (id == R.id.wa_twice_wifi) {
			Intent intent = new Intent(this, WifiScanActivity.class);
			intent.putParcelableArrayListExtra("wifi_name", wifis);
			intent.putParcelableArrayListExtra("old_wifi_name", new ArrayList<WifiInfo>(wifis));
			startActivityForResult(intent, REQUEST_WIFI);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_TIME && data.getParcelableExtra("work_time_item") != null) {
			times = data.getParcelableExtra("work_time_item");
		} else if (requestCode == REQUEST_DATES) {
			ArrayList<TwiceData> list = data.getParcelableArrayListExtra("define_pos");
			defines = list == null ? new ArrayList<TwiceData>() : list;
			long[] dates = data.getLongArrayExtra("exclude_date");
			excludeDates = dates == null ? new long[0] : dates;
		} else if (requestCode == REQUEST_WIFI) {
			ArrayList<WifiInfo> list = data.getParcelableArrayListExtra("wifi_name");
			wifis = list == null ? new ArrayList<WifiInfo>() : list;
			((TextView) findViewById(R.id.wa_twice_wifi)).setText(wifis.isEmpty() ? getString(R.string.choose_wifi)
					: getString(R.string.wifi_list, WifiTextUtils.joinWifiNames(wifis)));
		}
	}
}
