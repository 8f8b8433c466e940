/*
 * Shows one person's attendance summary for a single month. onCreate reads the month from the
 * intent and the current contact's server id, builds the views, then calls loadData. loadData asks
 * AttendanceApi for the summary. The first result is kept in monthSummary and drawn by
 * showSummary; an empty result or an error swaps the content for a message line through
 * showMessage. showSummary splits the report types: type 5 drives the overtime counter, whose tap
 * opens the overtime detail with the WA_EXTRA signs, and every other type with a positive count
 * becomes a SummaryAdapter row. A row tap calls getSignList, which reads monthSummary.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_WaMode;
import com.garsadex.pocket.protobuf.PB_WaPersonReportDetailType;
import com.garsadex.pocket.protobuf.PB_WaSignBoundType;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.activity.report.BaseReportActivity;
import com.garsadex.pocket.workattendance.activity.report.ReportOutSideDetailActivity;
import com.garsadex.pocket.workattendance.activity.report.ReportOverTimeDetailSignActivity;
import com.garsadex.pocket.workattendance.activity.report.ReportReasonList;
import com.garsadex.pocket.workattendance.activity.report.UnSignReportActivity;
import com.garsadex.pocket.workattendance.net.PersonReportTypeData;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.pojo.PersonMonthSummary;
import com.garsadex.pocket.workattendance.service.AttendanceApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 个人考勤历史月度统计
 */
public class MyAttendanceHistorySummaryActivity extends BaseReportActivity implements
		OnClickListener {

	private View rootView;
	private ScrollView scrollView;
	private TextView tryLoadView;
	private View dataLayout;

	private TitleBar titleBar;
	private ListView listView;
	private SummaryAdapter adapter;
	private TextView yearText;
	private TextView monthText;
	private TextView normalText;
	private TextView normalTimesText;
	private TextView extraText;
	private TextView extraTimesText;
	private View prefectImage;
	private TextView prefectText;

	/**
	 * Replaced in onCreate by the "date" extra, or -1 when the extra is absent; the same value
	 * goes to the API request and to the year and month labels.
	 */
	private long date = 0;
	/**
	 * Stays 0 when there is no current contact, and that 0 is then sent as the only person id.
	 */
	private long personId;

	/**
	 * Last summary shown; getSignList filters its sign lists when a row is tapped.
	 */
	private PersonMonthSummary monthSummary;
	/**
	 * Holds the last type-5 entry found in reportList and is passed as "month_report" to the
	 * overtime detail screen.
	 */
	private PersonReportTypeData monthReport;// 加班类型的统计数据
	// 全是加班打卡数据列表
	private ArrayList<WorkAttendanceSumSignResponse> extraDataList = new ArrayList<WorkAttendanceSumSignResponse>();

	/**
	 * Mirrored into the overtime counter's view tag; onClick reads the tag, not this field.
	 */
	int extraCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrkatt_myhistory_summary);
		date = getIntent().getLongExtra("date", -1);
		// Guarded because there may be no current contact; personId then keeps its default.
		if (MoaApplication.getInstance().getCurrentContact() != null) {
			personId = MoaApplication.getInstance().getCurrentContact().serverId;
		}

		// initViews must run first, since the load callbacks write to the views and the adapter it
		// creates.
		initViews();
		loadData();
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		rootView = findViewById(R.id.rootview);
		tryLoadView = (TextView) findViewById(R.id.try_load);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		listView = (ListView) findViewById(android.R.id.list);
		prefectImage = findViewById(R.id.prefect_img);
		dataLayout = findViewById(R.id.data_layout);
		tryLoadView.setOnClickListener(this);
		// The back button reports clicks to this activity as view_title_left; the right item is
		// hidden here and again whenever showMessage runs.
		titleBar = TitleBar.createTitleWithListener(this, R.string.my_attendance_history_summary,
				this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker,
				ImageButton.class, R.drawable.forward);
		titleBar.hideBottomLine();
		titleBar.hideRightItem(0);

		yearText = (TextView) findViewById(R.id.year_txt);
		monthText = (TextView) findViewById(R.id.month_txt);
		normalText = (TextView) findViewById(R.id.normal_txt);
		normalTimesText = (TextView) findViewById(R.id.normal_times);
		extraText = (TextView) findViewById(R.id.extra_txt);
		extraTimesText = (TextView) findViewById(R.id.extra_times);
		prefectText = (TextView) findViewById(R.id.normal_prefect);
		// Hidden until showSummary decides whether the month had no anomalies.
		prefectText.setVisibility(View.GONE);

		// Counter taps go to onClick, which opens the detail only when the tagged count is
		// positive.
		extraTimesText.setOnClickListener(this);
		adapter = new SummaryAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * 显示月度统计
	 */
	private void showSummary(PersonMonthSummary summary) {
		if (summary != null) {
			rootView.setVisibility(View.VISIBLE);
			dataLayout.setVisibility(View.VISIBLE);
			normalText.setText(getString(R.string.normal_wrk));
			normalTimesText.setText(getString(R.string.normal_day, summary.normalCount));
			extraText.setText(getString(R.string.extra_wrk));

			// 加班
			extraCount = 0;
			// reportList is sorted in place by PersonReportTypeData's own ordering, and the loop
			// keeps the last type-5 entry. Example: entries type 0 count 2 and type 5 count 3 give
			// extraCount 3, and only the type-0 entry later becomes a row.
			if (summary.reportList != null) {
				Collections.sort(summary.reportList);
				for (PersonReportTypeData re : summary.reportList) {
					if (re != null && re.type == 5) {
						monthReport = re;
						monthReport.subType = re.subType;
						extraCount = monthReport.count;
					}
				}
			}

			// 获取加班打卡数据列表
			extraDataList.clear();
			// Only signs in WA_EXTRA mode are kept; the list is cleared first so a reload does not
			// add duplicates.
			if (summary.signList != null) {
				for (WorkAttendanceSumSignResponse d : summary.signList) {
					if (d != null && d.mode == PB_WaMode.WA_EXTRA) {
						extraDataList.add(d);
					}
				}
			}

			// The underline marks the counter as tappable when there is overtime; at zero the text
			// is shown in white instead.
			if (extraCount > 0) {
				extraTimesText.setPaintFlags(extraTimesText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				extraTimesText.setText(getString(R.string.num_time, extraCount));
			} else {
				extraTimesText.setText(getString(R.string.num_time, 0));
				extraTimesText.setTextColor(Color.WHITE);
			}
			// The tag carries the count into onClick, where a missing or non-Integer tag counts as
			// 0.
			extraTimesText.setTag(extraCount);

			// Both labels are formatted from the same date value, with the "yyyy年" and "M"
			// patterns.
			yearText.setText(DateUtils.format(DateUtils.toMillis(date), "yyyy年"));
			String month = DateUtils.format(DateUtils.toMillis(date), "M");
			monthText.setText(month);
			// Rows take every non-overtime type with a positive count, so zero-count types get no
			// row.
			ArrayList<PersonReportTypeData> items = new ArrayList<PersonReportTypeData>();
			if (summary.reportList != null) {
				for (PersonReportTypeData re : summary.reportList) {
					if (re != null && re.type != 5 && re.count > 0) {
						items.add(re);
					}
				}
				Collections.sort(items);
				adapter.setItems(items);
			}
			// The badge shows only when there are no unsigned entries, no rows and normalCount >
			// 0. Example: empty unSignList, no rows and normalCount 20 show it; normalCount 0
			// hides it.
			if ((summary.unSignList != null && summary.unSignList.size() != 0)
					|| (items != null && items.size() != 0)) {
				prefectText.setVisibility(View.GONE);
				prefectImage.setVisibility(View.GONE);
			} else {
				// 没有任何异常，且有非加班的正常考勤次数
				if (summary.normalCount > 0) {
					prefectText.setVisibility(View.VISIBLE);
					prefectImage.setVisibility(View.VISIBLE);
				} else {
					prefectText.setVisibility(View.GONE);
					prefectImage.setVisibility(View.GONE);
				}
			}
			adapter.notifyDataSetChanged();
		} else {
			// A null summary clears the rows and shows a no-data message that cannot be tapped to
			// retry.
			adapter.clearItems();
			adapter.notifyDataSetChanged();
			showMessage(getString(R.string.no_month_date), false);
		}
		// Returns the scroll view to the top after either outcome.
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	}

	/**
	 * 显示提示信息
	 */
	private void showMessage(String msg, boolean tryLoad) {
		// Hides both content containers; setEnabled(tryLoad) decides whether tapping the message
		// reaches the try_load case in onClick and reloads.
		dataLayout.setVisibility(View.GONE);
		rootView.setVisibility(View.GONE);
		tryLoadView.setVisibility(View.VISIBLE);
		tryLoadView.setEnabled(tryLoad);
		tryLoadView.setText(msg);
		titleBar.hideRightItem(0);
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// The API takes a list of person ids; only this person's id is sent, so only the first
		// summary returned is used.
		List<Long> pids = new ArrayList<Long>();
		pids.add(personId);

		showLoading(R.string.load_data);
		AttendanceApi.loadMonthSummaries(pids, date, new StoreCallback<List<PersonMonthSummary>>() {

			@Override
			public void onSuccess(final List<PersonMonthSummary> summaries) {
				// Results that arrive after the activity is finishing or destroyed are dropped;
				// runOnUiThread keeps the view updates on the main thread whichever thread the
				// callback uses.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
						if (summaries != null && summaries.size() > 0) {
							monthSummary = summaries.get(0);
							showSummary(monthSummary);
						} else {
							showMessage(getString(R.string.no_month_date), false);
						}
					}
				});
			}

			@Override
			public void onError(final int code, String reason) {
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissLoadingDialog();
						// A deleted attendance gives a fixed message; every other code offers a
						// retry. The error toast is shown in both cases.
						if (code == ErrorCodes.WORK_ATTENDANCE_DELETED) {
							showMessage(getString(R.string.deleted_workattendance), false);
						} else {
							showMessage(getString(R.string.touch_the_screen_to_retry), true);
						}
						ErrorHandler errorHandler = new ErrorHandler();
						showToast(errorHandler.getErrorMessage(
								MyAttendanceHistorySummaryActivity.this, code));
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			this.finish();
			break;
		case R.id.try_load:
			// Hides the message before reloading; loadData shows the loading dialog again.
			tryLoadView.setVisibility(View.GONE);
			loadData();
			break;
		case R.id.extra_times:
			Object tag = v.getTag();
			// This local shadows the field and is filled from the view's tag.
			int extraCount = 0;
			if (tag != null && tag instanceof Integer) {
				extraCount = (Integer) tag;
			}
			if (extraCount <= 0) {
				return;
			}

			Intent intent = new Intent(this, ReportOverTimeDetailSignActivity.class);
			// Passes the overtime signs, the person id and the month's type-5 entry to the
			// overtime detail screen.
			intent.putParcelableArrayListExtra("wrk_extra_data_list", extraDataList);
			intent.putExtra("pid", personId);
			intent.putExtra("month_report", monthReport);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 按类型获取签到列表
	 * 
	 * @param type 统计类型，3、4 为上下班未签到，从未签到列表中取
	 */
	private ArrayList<WorkAttendanceSumSignResponse> getSignList(int type) {
		if (monthSummary != null) {
			if (monthSummary.signList != null && type != 3 && type != 4) {
				ArrayList<WorkAttendanceSumSignResponse> list = new ArrayList<WorkAttendanceSumSignResponse>();
				for (WorkAttendanceSumSignResponse sign : monthSummary.signList) {
					if (sign.mode == PB_WaMode.WA_EXTRA) {
						continue;
					}
					// 未绑定
					if (sign.boundType != null
							&& sign.boundType == PB_WaSignBoundType.WA_BOUND_INVALID.ordinal()) {
						if (type == 8) {
							list.add(sign);
						}
					} else if (sign.rangeType == PB_WaSignRangeType.WA_RANGE_TYPE_OUT) {
						if (type == 2
								&& sign.rangeType == PB_WaSignRangeType.WA_RANGE_TYPE_OUT) {
							list.add(sign);
						}
					} else if (type == 0
							&& sign.timeType == PB_WaSignTimeType.WA_TIME_LATE) {

						list.add(sign);
					} else if (type == 1
							&& sign.timeType == PB_WaSignTimeType.WA_TIME_EARLY) {

						list.add(sign);
					}
				}
				if (list != null) {
					Collections.sort(list);
				}
				return list;
			} else if (monthSummary.unSignList != null) {
				ArrayList<WorkAttendanceSumSignResponse> list = new ArrayList<WorkAttendanceSumSignResponse>();
				for (WorkAttendanceSumSignResponse sign : monthSummary.unSignList) {
					if (sign.unSign != null) {
						if (type == 3
								&& sign.unSign.workType == PB_WaType.WA_BEGIN_WORK.ordinal()) {

							list.add(sign);
						} else if (type == 4
								&& sign.unSign.workType == PB_WaType.WA_END_WORK.ordinal()) {

							list.add(sign);
						}
					}
				}
				if (list != null) {
					Collections.sort(list);
				}
				return list;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Caches a row's two views so recycled rows skip findViewById.
	 */
	class SummaryItemHolder {
		TextImageNormalForm reportNum;
		TextView reportTime;
	}

	/**
	 * Lists the non-overtime report types, with names taken from the report_type string array
	 * indexed by type.
	 */
	class SummaryAdapter extends BaseAdapter {

		private List<PersonReportTypeData> items = new ArrayList<PersonReportTypeData>();
		private LayoutInflater inflater;
		private String[] reportTypes;

		public SummaryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			reportTypes = context.getResources().getStringArray(R.array.report_type);
		}

		/**
		 * Copies the entries into the adapter's own list, so the list passed in can be reused
		 * freely.
		 */
		private void setItems(List<PersonReportTypeData> items) {
			this.items.clear();
			if (items != null && items.size() > 0) {
				this.items.addAll(items);
			}
			notifyDataSetChanged();
		}

		private void clearItems() {
			this.items.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SummaryItemHolder holder = null;
			if (convertView == null) {
				holder = new SummaryItemHolder();
				convertView = inflater.inflate(R.layout.persion_report_item, null);
				holder.reportNum = (TextImageNormalForm) convertView.findViewById(R.id.report_num);
				holder.reportTime = (TextView) convertView.findViewById(R.id.report_time);
				// The summary never fills the time line, so it takes no room.
				holder.reportTime.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (SummaryItemHolder) convertView.getTag();
			}
			final PersonReportTypeData reportData = items.get(position);
			// Types outside the array's range get no name from it; the unbound type then overrides
			// whatever name was set.
			if (reportData.type > -1 && reportData.type < reportTypes.length) {
				holder.reportNum.setName(reportTypes[reportData.type]);
			}
			// 单独加一个未绑定类型
			if (reportData.type == PB_WaPersonReportDetailType.WA_REPORT_BOUND_INVALID.ordinal()) {
				holder.reportNum.setName(R.string.sign_unbound);
			}
			// The first row draws a full-width top divider and no bottom divider. The last row
			// draws a full-width bottom divider, and middle rows draw an indented top divider. A
			// single row takes the first-row branch.
			if (position == 0) {
				holder.reportNum.setTopDividerIndent(false);
				holder.reportNum.showTopDivider(true);
				holder.reportNum.showBottomDivider(false);
			} else if (position == getCount() - 1) {
				holder.reportNum.setBottomDividerIndent(false);
				holder.reportNum.showBottomDivider(true);
			} else {
				holder.reportNum.setTopDividerIndent(true);
				holder.reportNum.showTopDivider(true);
				holder.reportNum.showBottomDivider(false);
			}
			holder.reportNum.setValue(getString(R.string.num_time, reportData.count));
			// The row's data rides on the tag, and a fresh listener is attached on every bind, so
			// a recycled view always opens its current entry.
			holder.reportNum.setTag(reportData);
			holder.reportNum.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					if (tag != null && tag instanceof PersonReportTypeData) {
						final PersonReportTypeData data = (PersonReportTypeData) tag;
						// Each type opens its own screen. Late and early open ReportReasonList
						// with code 1 or 5, out-of-range opens the outside-detail screen, and the
						// two unsigned types open UnSignReportActivity. The unbound type also
						// opens ReportReasonList, with code 9 or 10.
						switch (data.type) {
						case 0:// 迟到
						case 1:// 早退
							Intent intent = new Intent(v.getContext(), ReportReasonList.class);
							intent.putExtra("month_report", data);
							intent.putExtra("pid", personId);
							intent.putExtra("extra_history", true);
							intent.putExtra("wrk_extra_data_list",
									getSignList(data.type));
							intent.putExtra("extra_workattendance_data",
									data.type != 0 ? 5 : 1);
							intent.putExtra("wrk_num", data.count);
							startActivity(intent);
							break;
						case 2:// 外勤
							Intent outIntent = new Intent(v.getContext(),
									ReportOutSideDetailActivity.class);
							outIntent.putExtra("month_report", data);
							outIntent.putExtra("pid", personId);
							outIntent.putExtra("wrk_extra_data_list",
									getSignList(data.type));
							startActivity(outIntent);
							break;
						case 3:// 上班
						case 4:// 下班
							// The unsigned screen opens only when the filtered list is non-empty,
							// with code 3 for type 3 and 7 for type 4; unlike the other types it
							// gets no "pid".
							ArrayList<WorkAttendanceSumSignResponse> unSignList = getSignList(data.type);
							if (unSignList != null && unSignList.size() != 0) {
								Intent unSignIntent = new Intent(v.getContext(),
										UnSignReportActivity.class);
								// as for the other types: without the month's report the list screen closes at once
								unSignIntent.putExtra("month_report", data);
								unSignIntent.putExtra("extra_history", true);
								unSignIntent.putExtra("wrk_extra_data_list", unSignList);
								unSignIntent.putExtra("extra_workattendance_data",
										data.type == 3 ? 3 : 7);
								unSignIntent.putExtra("wrk_num", data.count);

								startActivity(unSignIntent);
							}
							break;
						default:
							if (data.type == PB_WaPersonReportDetailType.WA_REPORT_BOUND_INVALID
									.ordinal()) {
								// reportData and data are the same object here, because the tag
								// was set to reportData; subType 0 gives code 9 and any other
								// value gives 10.
								int tempType = reportData.subType == 0 ? 9 : 10;
								Intent tempIntent = new Intent(v.getContext(),
										ReportReasonList.class);
								tempIntent.putExtra("month_report", data);
								tempIntent.putExtra("extra_history", true);
								tempIntent.putExtra("wrk_extra_data_list",
										getSignList(data.type));
								tempIntent.putExtra("pid", personId);
								tempIntent.putExtra("extra_workattendance_data", tempType);
								tempIntent.putExtra("wrk_num", data.count);
								tempIntent.putExtra("extra_is_person_report", true);
								startActivity(tempIntent);
							}
							break;
						}
					}
				}
			});
			return convertView;
		}
	}
}
