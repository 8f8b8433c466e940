package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.location.CustomerMapUtils;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.RepeatTimeItem;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.TwiceData;

import java.util.ArrayList;

/**
 * 新考勤组的打卡方式：一天一次（上班、下班）或一天两次（上午、下午），再设置打卡时间
 */
public class TwiceAttendActivity extends BaseFragmentActivity implements View.OnClickListener {

	/** 默认的打卡时间：一天一次为前两个，一天两次为全部 */
	static final String[] DEFAULT_TIMES = {"09:00", "12:00", "13:30", "18:00"};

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
			boolean once = id == R.id.wa_twice_once;
			TwiceData data = defaultTimes(once);
			Intent intent = new Intent(this, WorkAttendanceCustomTimeActivity.class);
			intent.putExtra("work_time_item", data);
			intent.putParcelableArrayListExtra("base_pos", new ArrayList<RepeatTimeItem>(data.timeItems));
			intent.putExtra("is_one", once);
			intent.putExtra("location", getIntent().getStringExtra("location"));
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}
}
