/*
 * Shows one day's overtime summary, with a count of people who did overtime during work time and a
 * count who did not. The date and server id come from the launching intent. initViews reads them,
 * loadData sends them to AttendanceRecordUtils.loadOverTimeStat, and the callback stores the
 * result in overTimeInfo and calls refreshView. Tapping a count row opens the matching sign list,
 * passing the same date, server id and flag plus the loaded addresses. initViews must run before
 * loadData, or the request goes out with date and serverId still 0.
 */
package com.garsadex.pocket.workattendance.activity.overtime;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceRecordActivity;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.net.OverTimeStatistics;

import java.util.ArrayList;

/**
 * 加班详情
 */
public class WorkAttendanceOverTimeDetailActivity extends BaseFragmentActivity implements OnClickListener {
	private TextView workOverTimeTxt;// 工作时加班
	private TextView unworkOverTimeTxt;// 非工作时加班
	private TextView dayTimeView;// 时间
	private View workOverTimeView;// 工作时加班数
	private View unworkOverTimeView;// 非工作时加班数
	private TextView tryLoadButton;// 重新加载
	private View rootView;
	private long date;
	private long serverId;
	private OverTimeStatistics overTimeInfo;
	private boolean fromRecord = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workattendance_overtime_detail);
		Intent intent = getIntent();
		// The flag is passed both to the stats request and to each sign list screen opened from
		// here.
		fromRecord = intent.getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
		initViews();
		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.work_attendance_detail, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);

		dayTimeView = (TextView) findViewById(R.id.day_time);
		unworkOverTimeView = findViewById(R.id.unwork_over_time);
		workOverTimeView = findViewById(R.id.work_over_time);
		unworkOverTimeTxt = (TextView) findViewById(R.id.unwork_over_time_txt);
		workOverTimeTxt = (TextView) findViewById(R.id.work_over_time_txt);
		rootView = findViewById(R.id.root_view);
		// The content stays hidden until a result arrives, so no empty counts are shown while
		// loading.
		rootView.setVisibility(View.GONE);

		tryLoadButton = (TextView) findViewById(R.id.try_load);
		tryLoadButton.setOnClickListener(this);
		unworkOverTimeView.setOnClickListener(this);
		workOverTimeView.setOnClickListener(this);

		// Missing extras default to 0, and that value is then used for both the displayed date and
		// the request.
		date = getIntent().getLongExtra("date", 0);
		serverId = getIntent().getLongExtra("serverid", 0);
		String time = DateUtils.format(DateUtils.toMillis(date), "yyyy年M月d日 EEEE");
		dayTimeView.setText(time);
	}

	private void refreshView() {
		// overTimeInfo is null until the first successful load, so the retry button is shown
		// instead of the content.
		if (overTimeInfo == null) {
			tryLoadButton.setVisibility(View.VISIBLE);
			rootView.setVisibility(View.GONE);
		} else {
			tryLoadButton.setVisibility(View.GONE);
			rootView.setVisibility(View.VISIBLE);

			// INVISIBLE, not GONE, keeps the arrow's space, so the row layout does not shift when
			// a count is 0.
			if (overTimeInfo.workOverTimeCount > 0) {
				findViewById(R.id.work_over_time_arrow).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.work_over_time_arrow).setVisibility(View.INVISIBLE);
			}

			if (overTimeInfo.unworkOverTimeCount > 0) {
				findViewById(R.id.unwork_over_time_arrow).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.unwork_over_time_arrow).setVisibility(View.INVISIBLE);
			}

			// Prints the count followed by the people unit string, e.g. a count of 3 gives "3"
			// plus that string.
			unworkOverTimeTxt.setText(overTimeInfo.unworkOverTimeCount + getString(R.string.people));
			workOverTimeTxt.setText(overTimeInfo.workOverTimeCount + getString(R.string.people));
		}
	}

	/**
	 * 加载详细数据
	 * 
	 */
	private void loadData() {
		showLoading(R.string.load_now);
		// The request takes a list of ids, and here it holds only the single day value.
		ArrayList<Long> idList = new ArrayList<Long>();
		idList.add(date);

		AttendanceRecordUtils.loadOverTimeStat(serverId, idList, fromRecord, new ResultCallback() {

			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				// The result can arrive after the screen has closed, and returning here avoids
				// touching views that are going away.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				// Wrapping the work in runOnUiThread makes the dialog and view updates run on the
				// UI thread, whatever thread delivers the result.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
						// On error overTimeInfo is left as it was, so data from an earlier success
						// stays on screen and a first failure shows the retry button.
						if (result.isError) {
							refreshView();
						} else {
							overTimeInfo = (OverTimeStatistics) result.data;
							refreshView();
						}
					}
				});

			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id: back closes the screen, retry reloads, and each count row opens
		// its own list.
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.try_load:
				loadData();
				break;
			case R.id.work_over_time:
				openOverTimeDetail();
				break;
			case R.id.unwork_over_time:
				openUnOverTimeDetail();
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the list for non-work-time overtime, reading from overTimeInfo, so it expects a result
	 * to have loaded.
	 */
	private void openUnOverTimeDetail() {
		Intent i = new Intent(this, WorkAttendanceUnOverTimeDetailSignActivity.class);
		i.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
		i.putExtra("serverid", serverId);
		i.putExtra("date", date);
		i.putExtra("original_address", overTimeInfo.originalAddress);
		i.putExtra("wrk_num", overTimeInfo.unworkOverTimeCount);
		// The cast is needed because putParcelableArrayListExtra accepts only an ArrayList of
		// Parcelable.
		i.putParcelableArrayListExtra("more_address_list", (ArrayList<? extends Parcelable>) overTimeInfo.moreAddressList);
		startActivity(i);
	}

	/**
	 * Uses the same extras as openUnOverTimeDetail, but sends the work-time count under wrk_num
	 * and opens a different screen.
	 */
	private void openOverTimeDetail() {
		Intent i = new Intent(this, WorkAttendanceOverTimeDetailSignActivity.class);
		i.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
		i.putExtra("serverid", serverId);
		i.putExtra("date", date);
		i.putExtra("original_address", overTimeInfo.originalAddress);
		i.putExtra("wrk_num", overTimeInfo.workOverTimeCount);
		i.putParcelableArrayListExtra("more_address_list", (ArrayList<? extends Parcelable>) overTimeInfo.moreAddressList);
		startActivity(i);
	}

}
