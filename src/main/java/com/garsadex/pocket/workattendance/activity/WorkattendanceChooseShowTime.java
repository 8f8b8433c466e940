/*
 * Lets the user choose whether the sign list shows late or early-leave durations, and returns the
 * chosen index. onCreate renders a sample line from the passed record, its sign time plus its
 * offset from the standard time, then shows a single-choice list with the current choice checked.
 * A tap returns the position as select_index with RESULT_OK and closes the screen.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.util.AttendanceTimeUtils;

/**
 * 签到列表是否显示迟到、早退的时长：0 不显示，1 显示；以列表第一条为示例
 */
public class WorkattendanceChooseShowTime extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workattendance_choose_showtime);
		TitleBar.createTitleWithListener(this, R.string.wa_show_time_title, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		// The caller's current choice; 0 when absent.
		int selected = getIntent().getIntExtra("select_index", 0);
		WorkAttendanceSumSignResponse sample = getIntent().getParcelableExtra("data");
		TextView sampleView = (TextView) findViewById(R.id.wa_show_time_sample);
		// The sample is filled only when a record is passed and it has a standard time; otherwise
		// the view keeps its layout text.
		if (sample != null && sample.stdTime != 0) {
			// For off-work records the offset is standard time minus normalized sign time; for
			// other records it is sign time minus normalized standard time, so the side that is
			// normalized differs by case.
			long diff = sample.workType == PB_WaType.WA_END_WORK.ordinal()
					? sample.stdTime - AttendanceTimeUtils.normalizeTime(sample.signTime)
					: sample.signTime - AttendanceTimeUtils.normalizeTime(sample.stdTime);
			sampleView.setText(DateUtils.formatClockTime(sample.signTime) + "  "
					+ AttendanceTimeUtils.formatDuration(diff, this));
		}
		listView = (ListView) findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.wa_show_time_options)));
		// Any nonzero incoming index checks row 1: 0 checks row 0, while 1 or 5 check row 1.
		listView.setItemChecked(selected == 0 ? 0 : 1, true);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// Returns the tapped position as is.
		data.putExtra("select_index", position);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Closing without setResult gives the caller RESULT_CANCELED.
		finish();
	}
}
