/*
 * Shows one group's sign-in counts for one day. onCreate builds the row labels from the
 * sign_statue array, then adds one label per one_attendance entry suffixed with the unbound text.
 * loadCounts fetches the counts and rewrites each row as label plus count. A tap goes through
 * intentForRow, which picks the target screen and list type from the row position and passes the
 * group id, day and that row's count.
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
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 考勤组一天的签到统计：上下班的准时、迟到早退、外勤、未签到，以及未用绑定手机的签到
 */
public class WorkAttendanceDetailActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** 列表最后两行：上班、下班未用绑定手机签到（列表类型 9、10） */
	static final int ROW_UNBOUND = 8;

	/**
	 * Day and group id, read once from the intent (0 when absent); both go to loadDayStats and to
	 * every row intent.
	 */
	private long date;
	private long serverId;
	/**
	 * Row texts without counts, in row order. There must be at most 10 of them, since loadCounts
	 * writes counts[i] for every label.
	 */
	private List<String> labels;
	private ArrayAdapter<String> rows;
	/** 各行的人数，未加载时为 0 */
	private final int[] counts = new int[ROW_UNBOUND + 2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_attendance_detail);
		TitleBar.createTitleWithListener(this, R.string.work_attendance_detail, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		date = getIntent().getLongExtra("date", 0);
		serverId = getIntent().getLongExtra("serverid", 0);
		String groupName = getIntent().getStringExtra("groupname");
		((TextView) findViewById(R.id.wa_detail_head)).setText(
				(groupName == null ? "" : groupName + "  ") + DateUtils.formatDate(date));
		// A mutable copy, so the unbound labels can be appended.
		labels = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sign_statue)));
		for (String work : getResources().getStringArray(R.array.one_attendance)) {
			labels.add(work + getString(R.string.sign_unbound));
		}
		// rows gets its own copy of labels, because ArrayAdapter.clear empties the list it was
		// given and loadCounts clears rows.
		rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(labels));
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(rows);
		list.setOnItemClickListener(this);
		loadCounts();
	}

	/**
	 * 各行的人数，显示在行上，也交给打开的列表作标题
	 */
	private void loadCounts() {
		AttendanceRecordUtils.loadDayStats(serverId, date, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				// On error or no data, rows keep the plain labels and counts stay 0, so opened
				// lists receive 0 as wrk_num.
				if (result.isError || result.list == null) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clears only the adapter's copy; labels is kept for rebuilding.
						rows.clear();
						for (int i = 0; i < labels.size(); i++) {
							// Labels beyond the returned list count as 0; for example, with 8
							// results the two unbound rows show 0. The entries must be Integers
							// for the cast.
							counts[i] = i < result.list.size() ? (Integer) result.list.get(i) : 0;
							rows.add(labels.get(i) + "  " + getString(R.string.wa_member_count, counts[i]));
						}
					}
				});
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(intentForRow(position));
	}

	/**
	 * 0-7 按 sign_statue 的顺序：外勤（2、6）先看外勤类型，其余打开签到列表；最后两行为上班、下班未用绑定手机
	 */
	Intent intentForRow(int position) {
		Intent intent;
		// Positions 8 and 9 are the unbound rows.
		if (position >= ROW_UNBOUND) {
			intent = new Intent(this, WorkattendanceNoBoundReasonList.class);
		} else if (position == 2 || position == 6) {
			intent = new Intent(this, WorkattendanceOutSideDetailActivity.class);
		} else {
			intent = new Intent(this, WorkattendanceReasonList.class);
		}
		// Rows 0 to 7 pass their position as the list type; the unbound rows skip 8, so position 8
		// sends 9 and position 9 sends 10.
		intent.putExtra("extra_workattendance_data", position < ROW_UNBOUND ? position : position + 1);
		// Rows 0 to 3 and 8 send worktype 0, the others send 1; for example, position 6 gives 1
		// and position 8 gives 0.
		intent.putExtra("worktype", position < 4 || position == ROW_UNBOUND ? 0 : 1);
		intent.putExtra("serverid", serverId);
		intent.putExtra("date", date);
		// The count from the last successful load, or 0 before it arrives.
		intent.putExtra("wrk_num", counts[position]);
		return intent;
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
